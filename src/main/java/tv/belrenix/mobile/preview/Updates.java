/*
 * Runs the in-app update flow for `MainActivity` on top of `ReleaseGuard`. `check` performs a
 * nonce-bound, signed version check on the single worker thread and posts the result back to the
 * main thread, which keeps it in `current`. `show` prompts the user, and the prompt is mandatory
 * when the metadata sets `force`. `download` first secures install permission, then fetches the
 * file, verifies it with `verifyApk` and passes it to the system installer. Flow flags such as
 * `checking`, `asking`, `downloading` and `pendingInstall` are changed on the main thread, while
 * the volatile `abort` and `dead` are also read by the worker.
 */
package tv.belrenix.mobile.preview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class Updates {
    final MainActivity activity;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs cleanup, checks and downloads one at a time in submission order, so the
     * constructor's cleanup finishes before any download writes into `dir`.
     */
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final File dir;
    /**
     * `asking` is true while an update dialog is open, and `pendingInstall` is true while the user
     * is sent to grant install permission.
     */
    private boolean zh, visible, checking, downloading, asking, pendingInstall;
    private int installed;
    private JSONObject current;
    private long lastCheck;
    private volatile boolean abort, dead;
    private AlertDialog prompt;
    private ProgressDialog meter;

    Updates(MainActivity a) {
        activity = a;
        dir = new File(activity.getCacheDir(), "verified");
        // When no saved choice exists, the default language is Chinese only if the device language
        // is "zh".
        zh = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("zh", "zh".equals(Locale.getDefault().getLanguage()));
        try { installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; }
        catch (Exception e) { installed = 6; }
        pool.execute(() -> {
            File[] files = dir.listFiles();
            // Deletes only files named as 64 hex digits plus ".apk", which is the form `download`
            // writes.
            if (files != null) for (File f : files) if (f.isFile() && f.getName().matches("[a-f0-9]{64}[.]apk")) f.delete();
        });
    }

    String t(String chinese, String english) { return zh ? chinese : english; }
    /**
     * Gates all dialogs, toasts and new work: the activity must be visible, not finishing and not
     * destroyed.
     */
    boolean live() { return visible && !dead && !activity.isFinishing() && !activity.isDestroyed(); }
    void tell(String chinese, String english) { if (live()) Toast.makeText(activity, t(chinese, english), Toast.LENGTH_SHORT).show(); }

    void language(boolean chinese) {
        zh = chinese;
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("zh", chinese).apply();
    }

    void resume() {
        visible = true;
        // On return from the install-permission screen, the download restarts immediately if
        // permission is now granted.
        if (pendingInstall) {
            pendingInstall = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) { download(); return; }
            else tell("未开启安装权限，可稍后重试", "Install permission was not granted.");
        }
        // A known forced update is re-checked on every resume unless a dialog or download is
        // active. Otherwise checks run at most once per 6 hours (21600000 ms), and a `lastCheck`
        // of 0 forces one.
        if (current != null && required() && !asking && !downloading) check(false);
        else if (lastCheck == 0 || SystemClock.elapsedRealtime() - lastCheck > 6 * 60 * 60 * 1000L) check(false);
    }
    void pause() { visible = false; }

    void destroy() {
        // `abort` makes the next progress callback throw, `shutdownNow` interrupts the worker, and
        // removing callbacks drops UI posts that are still queued.
        dead = true; abort = true; pool.shutdownNow(); ui.removeCallbacksAndMessages(null);
        if (prompt != null) prompt.dismiss();
        if (meter != null) meter.dismiss();
    }

    boolean required() { return current != null && current.optBoolean("force"); }

    void check(boolean manual) {
        // A check is skipped while a dialog or download is active; a manual request during a
        // running check only shows a toast.
        if (!live() || downloading || asking) return;
        if (checking) { if (manual) tell("正在检查更新", "Checking for updates"); return; }
        checking = true; lastCheck = SystemClock.elapsedRealtime();
        if (manual) tell("正在检查更新", "Checking for updates");
        pool.execute(() -> {
            try {
                // A fresh 32-hex-character nonce for each request.
                String nonce = UUID.randomUUID().toString().replace("-", "");
                JSONObject envelope = new JSONObject(ReleaseGuard.request(nonce));
                JSONObject u = new JSONObject(ReleaseGuard.verify(envelope.getString("data"), envelope.getString("sig")));
                // The signed payload must echo this request's nonce, so old responses cannot be replayed
                if (!nonce.equals(u.getString("nonce"))) throw new SecurityException();
                boolean available = u.getBoolean("enabled") && u.getInt("code") > installed;
                // Metadata is validated only when an update is offered, using the same bounds as
                // `fetch`; bad data takes the failure path before any dialog appears.
                if (available && (!u.getString("sha").matches("[0-9a-f]{64}") || u.getInt("size") <= 0 || u.getInt("size") > ReleaseGuard.LIMIT)) throw new IOException();
                ui.post(() -> { checking = false; current = available ? u : null;
                    // If the activity stopped being live before the result arrived, `lastCheck` is
                    // reset so the next resume checks again.
                    if (!live()) { lastCheck = 0; return; }
                    if (!available && live()) activity.media.resume();
                    if (available) show(false); else if (manual) tell("当前已是最新版本", "You’re up to date"); });
            } catch (Exception e) { ui.post(() -> { checking = false; lastCheck = 0; if (required()) show(true); else if (manual) tell("更新检查失败，请检查网络后再试", "Could not check for updates. Try again."); }); }
        });
    }

    /**
     * A mandatory prompt pauses media and the browser, cannot be cancelled, and its negative
     * button finishes the activity.
     */
    void show(boolean retry) {
        if (!live() || asking || downloading || current == null) return;
        boolean mandatory = required();
        if (mandatory && activity.media != null) activity.media.pause();
        if (mandatory) activity.browserPause();
        String notes = current.optString("notes", "");
        // Size is shown in MiB with two decimals; for example, 5242880 bytes gives 5.00.
        String message = String.format(Locale.US, "黄果TV  %s   ·   %.2f MB", current.optString("name"), current.optInt("size") / 1048576.0);
        if (!notes.isEmpty()) message += "\n\n" + notes;
        if (retry) message += "\n\n" + t("下载或校验失败，请检查网络并重新检查版本。", "Download or verification failed. Check your connection and try again.");
        if (mandatory) message += "\n\n" + t("更新后才能继续使用。", "Update to continue.");
        prompt = new AlertDialog.Builder(activity)
                .setTitle(t(mandatory ? "需要更新" : "发现新版本", mandatory ? "Update required" : "Update available"))
                .setMessage(message).setCancelable(!mandatory)
                .setPositiveButton(t(retry ? "重新检查" : "下载更新", retry ? "Check again" : "Download"), (d, w) -> { asking = false; if (retry) check(true); else download(); })
                .setNegativeButton(t(mandatory ? "退出" : "稍后", mandatory ? "Exit" : "Later"), (d, w) -> { asking = false; if (mandatory) activity.finish(); })
                .create();
        // Cancelling an optional prompt clears `asking` so later checks and prompts can run.
        prompt.setOnCancelListener(d -> asking = false);
        asking = true; prompt.show();
    }

    // The downloaded APK must be this package, the announced newer version, and signed by the same single certificate
    void verifyApk(File apk, int expected) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo pkg = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo mine = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // `pkg` is null when the archive cannot be parsed. Requiring `expected` above the running
        // version rejects an equal or older build even if the metadata claims otherwise.
        if (pkg == null || !activity.getPackageName().equals(pkg.packageName) || pkg.versionCode != expected
                || expected <= mine.versionCode || pkg.signatures == null || pkg.signatures.length != 1
                || !Arrays.equals(pkg.signatures, mine.signatures)) throw new SecurityException("package");
    }

    void download() {
        if (!live() || current == null || downloading) return;
        // Without install permission, the system settings screen opens and `resume` continues the
        // download later; if settings cannot open, a forced update is prompted again.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                pendingInstall = true;
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception e) { pendingInstall = false; tell("请在系统设置中允许此应用安装更新", "Allow installation in system settings."); if (required()) show(false); }
            return;
        }
        // Keeps a snapshot of the metadata so that a later check replacing `current` does not
        // change this download.
        final JSONObject u = current;
        String sha = u.optString("sha");
        File out = new File(dir, sha + ".apk");
        abort = false; downloading = true;
        meter = new ProgressDialog(activity);
        meter.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        meter.setMax(100);
        meter.setTitle(t("正在下载更新", "Downloading update"));
        meter.setCancelable(true);
        // Cancelling the meter sets `abort`; the next progress callback then throws, the partial
        // file is deleted, and only a forced update re-prompts.
        meter.setOnCancelListener(d -> abort = true);
        meter.show();
        pool.execute(() -> {
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                ReleaseGuard.fetch(sha, u.optInt("size"), out, p -> {
                    // Throwing from the callback ends `fetch`'s read loop through the shared
                    // failure path.
                    if (abort || dead) throw new InterruptedIOException();
                    ui.post(() -> { if (!dead && meter != null) meter.setProgress(p); });
                });
                verifyApk(out, u.getInt("code"));
                // `done` runs first on every outcome; if the activity is no longer live or the
                // user aborted, the installer is not launched.
                ui.post(() -> { done(); if (!live() || abort) { if (required()) show(false); return; }
                    // The URI authority is the package name plus ".updates", and read permission
                    // is granted so the installer can open the cached file.
                    try { Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", out);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }
                    catch (Exception e2) { tell("未能打开系统安装器", "Could not open installer"); if (required()) show(false); } });
            } catch (Exception e) { out.delete(); ui.post(() -> { done(); if (abort && !required()) return; boolean retry = !abort; show(retry); }); }
        });
    }
    /**
     * Clears `downloading` and dismisses the meter; it is called on the main thread after both
     * success and failure.
     */
    void done() { downloading = false; if (meter != null) { meter.dismiss(); meter = null; } }
}
