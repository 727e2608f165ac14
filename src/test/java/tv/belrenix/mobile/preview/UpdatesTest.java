/*
 * Tests Updates and ReleaseGuard, covering the whole update path. It checks that the saved
 * language survives a restart and that a manual check fails because the signed reply does not
 * verify. It also checks size and HTTP failures of requests and a forced prompt shown again after
 * a failed check on resume. The main path runs from the prompt through the install-permission
 * detour, download, hash and APK checks to the install intent. Metadata is written into
 * Updates.current by reflection in place of a verified check, and start sets the Chinese locale
 * and drains the worker before each test.
 */
package tv.belrenix.mobile.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Its SHA-256, as lower-case hex from ReleaseGuard.hex, becomes the expected hash in start.
     */
    static final File UPDATE = new File("stubs/data/app-7-2.1.apk");
    /**
     * Given to both the installed package and the archive whenever verifyApk is meant to see the
     * same signer.
     */
    static final Signature SIGNER = new Signature("0102");
    Page page;
    Updates updates;
    ShadowPackageManager packages;
    String sha;

    @Before public void start() throws Exception {
        page = new Page().finish();
        updates = page.activity.updates;
        packages = shadowOf(page.activity.getPackageManager());
        sha = ReleaseGuard.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(UPDATE.toPath())));
        // Sets Chinese prompts and drains, so the saved preference is in place before each test
        // body runs.
        page.post("{\"action\":\"locale\",\"zh\":true}");
        drain();
    }
    @After public void close() throws Exception { page.close(); }

    /** Lets the updater's worker finish its queue, then runs what it posted. */
    void drain() throws Exception { updates.pool.submit(() -> {}).get(); page.idle(50); }

    /** Hands Updates the metadata as a verified check would. */
    void offer(boolean force, int size, String hash) throws Exception {
        // size and sha are what the download and fetch checks compare against; force controls
        // whether the prompt can be dismissed.
        JSONObject u = new JSONObject().put("enabled", true).put("code", 7).put("name", "2.1").put("size", size)
            .put("sha", hash).put("notes", "Fixes").put("force", force);
        // current is private, so it is written by reflection.
        Field current = Updates.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(updates, u);
    }

    @Test public void languageIsSavedAndReadOnTheNextStart() throws Exception {
        page.post("{\"action\":\"locale\",\"zh\":false}");
        // The choice is stored in the activity's preferences under "zh". t returns its second
        // argument when zh is false.
        assertFalse(page.activity.getPreferences(0).getBoolean("zh", true));
        assertEquals("en", updates.t("zh", "en"));
        page.close();
        page = new Page().finish();
        updates = page.activity.updates;
        // A new Page reads the saved value back, so English stays on after a restart.
        assertEquals("en", updates.t("zh", "en"));
        drain();
        page.post("{\"action\":\"updates\",\"zh\":false}");
        drain();
        assertEquals("Could not check for updates. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void manualCheckIsRefusedByTheEmbeddedKey() throws Exception {
        ShadowToast.reset();
        page.post("{\"action\":\"updates\",\"zh\":true}");
        page.post("{\"action\":\"updates\",\"zh\":true}");
        drain();
        // Two back-to-back checks show three toasts in all, among them the checking notice, and
        // the last one is the failure text.
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast("正在检查更新"));
        assertEquals("更新检查失败，请检查网络后再试", ShadowToast.getTextOfLatestToast());
        JSONObject envelope = new JSONObject(ReleaseGuard.request("abc"));
        // The envelope built from nonce "abc" carries data and sig, and verify rejects it with a
        // SecurityException.
        assertThrows(SecurityException.class, () -> ReleaseGuard.verify(envelope.getString("data"), envelope.getString("sig")));
    }

    @Test public void oversizedOrFailedRepliesFail() {
        char[] nonce = new char[13000];
        Arrays.fill(nonce, 'a');
        // A 13000-character nonce fails with the message "length", and fetching check.json with a
        // 1000 limit fails with "http".
        IOException big = assertThrows(IOException.class, () -> ReleaseGuard.request(new String(nonce)));
        assertEquals("length", big.getMessage());
        IOException missing = assertThrows(IOException.class, () -> ReleaseGuard.get("check.json", 1000));
        assertEquals("http", missing.getMessage());
    }

    @Test public void failedCheckOnResumeRepromptsAForcedUpdate() throws Exception {
        offer(true, (int) UPDATE.length(), sha);
        // Resuming triggers a check that fails here. With a forced update pending, the forced
        // prompt returns with the download-or-verify failure text and a recheck button.
        page.controller.pause().resume();
        drain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要更新", shadowOf(prompt).getTitle().toString());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("下载或校验失败"));
        assertEquals("重新检查", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void promptPermissionDownloadVerifyAndInstall() throws Exception {
        offer(false, (int) UPDATE.length(), sha);
        updates.show(false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(prompt).getTitle().toString());
        // The message holds the version and the size in MB to two decimals, then a blank line and
        // the notes; for example, 3145728 bytes shows as "3.00 MB".
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith(String.format("黄果TV  2.1   ·   %.2f MB\n\nFixes", UPDATE.length() / 1048576.0)));
        assertTrue(shadowOf(prompt).isCancelable());

        packages.setCanRequestPackageInstalls(false);
        // Without install permission, confirming sends the user to unknown-sources settings for
        // this package.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        page.idle(10);
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:tv.belrenix.mobile.preview", settings.getDataString());

        // The verified copy is named by its hash under the cache dir's verified folder.
        File apk = new File(page.activity.getCacheDir(), "verified/" + sha + ".apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "tv.belrenix.mobile.preview";
        archive.versionCode = 7;
        archive.signatures = new Signature[] {SIGNER};
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The installed package gets the same signer so that the signer comparison passes.
        packages.getInternalMutablePackageInfo("tv.belrenix.mobile.preview").signatures = new Signature[] {SIGNER};
        packages.setCanRequestPackageInstalls(true);
        // Resuming after permission is granted carries on. The install intent must point at the
        // updates content URI with read permission and the APK MIME type, and the file must match
        // the source byte for byte.
        page.controller.pause().resume();
        drain();
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://tv.belrenix.mobile.preview.updates/verified/" + sha + ".apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(Arrays.equals(Files.readAllBytes(UPDATE.toPath()), Files.readAllBytes(apk.toPath())));
    }

    @Test public void forcedPromptCannotBeCancelled() throws Exception {
        offer(true, (int) UPDATE.length(), sha);
        updates.show(false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要更新", shadowOf(prompt).getTitle().toString());
        assertFalse(shadowOf(prompt).isCancelable());
        // The forced prompt cannot be cancelled, and its negative button finishes the activity.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        page.idle(10);
        assertTrue(page.activity.isFinishing());
    }

    @Test public void fetchReportsProgressAndRefusesAMismatch() throws Exception {
        File out = new File(page.activity.getCacheDir(), "update.apk");
        int size = (int) UPDATE.length();
        List<Integer> progress = new ArrayList<>();
        // Progress ends at 100.
        ReleaseGuard.fetch(sha, size, out, progress::add);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // One byte short fails with an IOException, and one byte over fails with a
        // SecurityException.
        assertThrows(IOException.class, () -> ReleaseGuard.fetch(sha, size - 1, out, p -> {}));
        assertThrows(SecurityException.class, () -> ReleaseGuard.fetch(sha, size + 1, out, p -> {}));
        // Every occurrence of the hash's first character is replaced by 'a', or by 'b' if it
        // already was 'a'. This changes the hash but keeps it well-formed, and it fails with an
        // IOException. The malformed "ABC" is refused with a SecurityException.
        assertThrows(IOException.class, () -> ReleaseGuard.fetch(sha.replace(sha.charAt(0), sha.charAt(0) == 'a' ? 'b' : 'a'), size, out, p -> {}));
        assertThrows(SecurityException.class, () -> ReleaseGuard.fetch("ABC", size, out, p -> {}));

        // Metadata one byte larger than the file makes the download fail. No verified file is left
        // behind, and the retry prompt shows the failure text.
        offer(false, size + 1, sha);
        packages.setCanRequestPackageInstalls(true);
        updates.download();
        drain();
        assertFalse(new File(page.activity.getCacheDir(), "verified/" + sha + ".apk").exists());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(retry).getMessage().toString().contains("下载或校验失败"));
    }

    @Test public void verifyApkRefusesAnythingButANewerBuildWithTheSameSigner() throws Exception {
        File apk = new File(page.activity.getCacheDir(), "x.apk");
        packages.getInternalMutablePackageInfo("tv.belrenix.mobile.preview").signatures = new Signature[] {SIGNER};
        // With no archive info for the path, verification throws.
        assertThrows(SecurityException.class, () -> updates.verifyApk(apk, 7));
        // Each row gives the archive's package, its versionCode, its signers and the code passed
        // to verifyApk. The rows are another package, code 8 against 7, code 6 against 6, two
        // signers, a different signer and no signers; every row must throw.
        Object[][] cases = {{"other.app", 7, new Signature[] {SIGNER}, 7}, {"tv.belrenix.mobile.preview", 8, new Signature[] {SIGNER}, 7},
            {"tv.belrenix.mobile.preview", 6, new Signature[] {SIGNER}, 6}, {"tv.belrenix.mobile.preview", 7, new Signature[] {SIGNER, SIGNER}, 7},
            {"tv.belrenix.mobile.preview", 7, new Signature[] {new Signature("0304")}, 7}, {"tv.belrenix.mobile.preview", 7, null, 7}};
        for (Object[] c : cases) {
            PackageInfo archive = new PackageInfo();
            archive.packageName = (String) c[0];
            archive.versionCode = (Integer) c[1];
            archive.signatures = (Signature[]) c[2];
            packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
            // The assertion message joins package and code to identify the failing row.
            assertThrows(archive.packageName + archive.versionCode, SecurityException.class, () -> updates.verifyApk(apk, (Integer) c[3]));
        }
    }
}
