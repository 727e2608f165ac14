/*
 * Plays validated MP4 URLs with an ExoPlayer that draws into a TextureView laid over a WebView,
 * and the web page drives it with JSON commands sent through a web message channel. connect hands
 * one port of a new channel to the page; each incoming message passes through handle, which calls
 * start, a playback control, stop or the cache dialog. Each session is tagged with an id from the
 * page, and player callbacks compare the id they captured with the current one, so events from a
 * released player are dropped. send reports status to the page as
 * "id|event|positionMs|durationMs", and resume, pause and destroy gate ticks, dialogs and
 * messages.
 */
package tv.belrenix.mobile.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Native video playback driven by the web page through a message channel. */
final class NativeVideo {
    static final String ORIGIN = "http://203.0.113.21";
    /**
     * 256 * 1024 * 1024 = 268,435,456 bytes, the same limit the cache dialog shows as "256 MB".
     */
    static final long CAP = 256L * 1024 * 1024;
    /**
     * Created once by cache() and shared by every instance in the process.
     */
    static SimpleCache store;
    /**
     * One thread runs cache size queries and clears in order, off the main thread.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    final MainActivity host;
    final FrameLayout layer;
    final WebView page;
    final Handler main = new Handler(Looper.getMainLooper());
    private WebMessagePort pipe;
    ExoPlayer player;
    TextureView texture;
    /**
     * id is the current session id, or -1 when nothing is open; videoW and videoH hold the last
     * size applied to the texture, so fit can skip a layout that would not change.
     */
    private int id = -1, videoW, videoH;
    /**
     * ready marks that "ready" was already sent for this session; active follows the host's resume
     * and pause; dead is set once by destroy and blocks every later message.
     */
    private boolean ready, active, dead;
    /**
     * Display width divided by height, including the pixel aspect ratio; it stays 0 until the
     * first video size is known.
     */
    private double aspect;

    /**
     * synchronized so that calls from the main and io threads at the same time still create only
     * one instance.
     */
    static synchronized SimpleCache cache(Context c) {
        if (store == null) {
            store = new SimpleCache(new File(c.getCacheDir(), "hg-media-v1"),
                    new LeastRecentlyUsedCacheEvictor(CAP), new StandaloneDatabaseProvider(c.getApplicationContext()));
        }
        return store;
    }

    NativeVideo(MainActivity activity, FrameLayout views, WebView web) {
        host = activity;
        layer = views;
        page = web;
        // Re-fits the texture whenever the container is laid out again, for example after a
        // rotation.
        layer.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> fit());
        // Opens the cache early on the io thread. A failure is ignored and store stays null, so
        // the next call tries again.
        io.execute(() -> { try { cache(host).getCacheSpace(); } catch (RuntimeException ignored) {} });
    }

    void connect() {
        // Only one channel per instance: while a port is held, or after destroy, this does
        // nothing.
        if (dead || this.pipe != null) return;
        WebMessagePort[] ports = page.createWebMessageChannel();
        pipe = ports[0];
        pipe.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort p, WebMessage m) {
                // Ignores messages from a port that has been replaced, and any message after
                // destroy.
                if (p != pipe || dead) return;
                String body = m.getData();
                // Null bodies and bodies over 4096 characters are dropped before JSON parsing.
                if (body == null || body.length() > 4096) return;
                // Any exception, or a LinkageError, from parsing or playback setup sends "error"
                // and stops the session.
                try { handle(new JSONObject(body)); }
                catch (Exception | LinkageError e) { Log.e("HGPlayer", "Playback error", e); fail(); }
            }
        });
        // Transfers ports[1] to the page, but only to a document whose origin matches ORIGIN; all
        // later traffic uses that port.
        page.postWebMessage(new WebMessage("hg-media-1", new WebMessagePort[]{ports[1]}), Uri.parse(ORIGIN));
    }

    /**
     * Releases the player first; clearing pipe lets connect create a new channel later.
     */
    void disconnect() { stop(); WebMessagePort p = pipe; if (p != null) { p.close(); pipe = null; } }

    void handle(JSONObject m) {
        // A missing id reads as -1, so only the session-free actions below can run without one.
        int target = m.optInt("id", -1);
        String action = m.optString("action");
        if ("updates".equals(action)) { host.updates.language(m.optBoolean("zh")); host.updates.check(true); return; }
        if ("locale".equals(action)) { host.updates.language(m.optBoolean("zh")); return; }
        if ("cache".equals(action)) { manage(m.optBoolean("zh")); return; }
        if (target <= 0) return;
        if ("open".equals(action)) {
            // open always tears down the old session first. id is assigned before validation, so a
            // rejected URL still reports "error" under the new id.
            stop();
            id = target;
            Uri u = Uri.parse(m.optString("url", ""));
            // Accepts only http to that exact host, with a path such as /videos/mtv-12-Ab_c.mp4
            // (an optional trailing slash is allowed) and no fragment.
            if (!"http".equals(u.getScheme()) || !"203.0.113.21".equals(u.getEncodedAuthority())
                    || !u.getEncodedPath().matches("/videos/mtv-[0-9]+-[a-zA-Z0-9_-]+[.]mp4/?") || u.getFragment() != null) { fail(); return; }
            // gen must be 1–20 digits, expires 1–12 digits and token non-empty; otherwise the open
            // fails.
            String gen = u.getQueryParameter("gen");
            String token = u.getQueryParameter("token");
            String expires = u.getQueryParameter("expires");
            if (gen == null || !gen.matches("[0-9]{1,20}") || token == null || token.isEmpty()
                    || expires == null || !expires.matches("[0-9]{1,12}")) { fail(); return; }
            // Any mode other than soft or hard falls back to auto.
            String mode = m.optString("mode", "auto");
            if (!"soft".equals(mode) && !"hard".equals(mode)) mode = "auto";
            // A negative start position is clamped to 0.
            start(u, target, mode, Math.max(0, m.optLong("ms", 0)));
            return;
        }
        // Control commands apply only to the current session and a live player.
        if (id != target || player == null) return;
        switch (action) {
            case "play":
                // While the host is inactive, play is refused and the page is told the player is
                // paused.
                if (!active) send("paused");
                else {
                    // With repeat off, playing after the end restarts from 0.
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    player.play();
                }
                break;
            case "pause": player.pause(); send("tick"); break;
            case "seek": {
                long v = Math.max(0, m.optLong("ms", 0));
                // A known duration clamps the seek: with duration 60000, seeking to 90000 goes to
                // 59999. An unknown duration is negative, so no clamp is applied.
                if (player.getDuration() > 0) v = Math.min(v, player.getDuration() - 1);
                player.seekTo(v); send("seeked"); break;
            }
            // Speeds outside 0.25–3 are ignored without any reply.
            case "speed": { double v = m.optDouble("speed", 1); if (v >= 0.25 && v <= 3) player.setPlaybackSpeed((float) v); break; }
            case "release": stop(); break;
        }
    }

    /**
     * Builds a new player for every session; expected is captured so each callback can check it
     * against id.
     */
    void start(Uri source, int expected, String renderer, long start) {
        final boolean soft = renderer.equals("soft"), hard = renderer.equals("hard");
        // The selector fills this map and the analytics callback reads it, so it must be a
        // concurrent map.
        final ConcurrentHashMap<String, String> info = new ConcurrentHashMap<>();
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(host).setEnableDecoderFallback(true);
        if (soft) renderers.forceDisableMediaCodecAsynchronousQueueing();
        renderers.setMediaCodecSelector((mime, secure, tunneling) -> {
            List<MediaCodecInfo> all = MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling);
            // Non-video, secure or tunneled decoder lists are returned unchanged.
            if (!mime.startsWith("video/") || secure || tunneling) return all;
            ArrayList<MediaCodecInfo> decoders = new ArrayList<>(all);
            for (MediaCodecInfo found : decoders) info.put(found.name, found.softwareOnly ? "sw" : found.hardwareAccelerated ? "hw" : "system");
            // List.sort is stable: soft mode moves software-only decoders to the front and hard
            // mode moves hardware-accelerated ones to the front, keeping the default order
            // otherwise. In auto mode the list is not sorted.
            if (soft) decoders.sort((a, b) -> Boolean.compare(b.softwareOnly, a.softwareOnly));
            else if (hard) decoders.sort((a, b) -> Boolean.compare(b.hardwareAccelerated, a.hardwareAccelerated));
            return decoders;
        });
        // Connect timeout is 9 s and read timeout 12 s; redirects between http and https are
        // refused.
        DataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent("BelreNixTV/2 Android")
                .setConnectTimeoutMs(9000).setReadTimeoutMs(12000).setAllowCrossProtocolRedirects(false);
        DataSource.Factory upstream = http;
        // Soft mode bypasses the disk cache. If the cache cannot be opened, the plain HTTP source
        // is used.
        if (!soft) {
            try { upstream = new CacheDataSource.Factory().setCache(cache(host))
                    .setUpstreamDataSourceFactory(http).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR); } catch (RuntimeException ignored) {}
        }
        // Buffers 12–35 s, starts after 0.9 s and resumes after a rebuffer at 1.8 s; keeps a 7 s
        // back buffer that is held from a keyframe.
        LoadControl load = new DefaultLoadControl.Builder().setBufferDurationsMs(12000, 35000, 900, 1800)
                .setBackBuffer(7000, true).build();
        player = new ExoPlayer.Builder(host, renderers).setLoadControl(load)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(upstream))
                .setAudioAttributes(AudioAttributes.DEFAULT, true).setHandleAudioBecomingNoisy(true).build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onVideoDecoderInitialized(EventTime time, String name, long start, long end) {
                // Tells the page the decoder's label, such as "codec:hw"; unknown names report
                // "system".
                if (id == expected) send("codec:" + info.getOrDefault(name, "system"));
            }
        });
        texture = new TextureView(host);
        // The texture stays transparent until onRenderedFirstFrame sets its alpha to 1.
        texture.setAlpha(0f);
        layer.addView(texture, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        player.setVideoTextureView(texture);
        host.immersive(true);
        player.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize video) {
                if (id != expected || video.height <= 0) return;
                // Example: 1440x1080 with a pixel ratio of 4/3 gives 1920/1080, about 1.778.
                aspect = video.width * (double) video.pixelWidthHeightRatio / video.height;
                fit();
            }
            @Override public void onRenderedFirstFrame() {
                if (expected == id && texture != null) texture.setAlpha(1f);
            }
            @Override public void onPlaybackStateChanged(int state) {
                if (expected != id) return;
                // "ready" is sent once per session and "loaded" on every READY state with a known
                // duration.
                if (state == Player.STATE_READY && player.getDuration() > 0) {
                    if (!ready) { ready = true; send("ready"); }
                    send("loaded");
                } else if (state == Player.STATE_BUFFERING) send("buffering");
                else if (state == Player.STATE_ENDED) send("ended");
            }
            @Override public void onIsPlayingChanged(boolean playing) {
                if (expected == id) layer.setKeepScreenOn(playing);
            }
            @Override public void onPlayerError(PlaybackException error) {
                if (expected != id) return;
                int code = error.errorCode;
                boolean decoder = code == PlaybackException.ERROR_CODE_DECODING_FAILED
                        || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                        || code == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                        || code == PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED;
                // Handled on the main thread and re-checked, because the session may change before
                // this runs.
                main.post(() -> {
                    if (expected != id) return;
                    // A decoder failure outside soft mode sends "decoderError" and stops; every
                    // other error sends "error".
                    if (decoder && !soft) { send("decoderError"); stop(); }
                    else fail();
                });
            }
            @Override public void onPlayWhenReadyChanged(boolean want, int reason) {
                // Pauses not requested by the user, such as audio focus loss, are reported as
                // "paused".
                if (expected == id && !want && reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    send("paused");
            }
        });
        // The cache key is the path plus gen, for example "/videos/mtv-1-a.mp4#7". Changing token
        // or expires reuses the cached data, while a new gen starts fresh entries.
        player.setMediaItem(new MediaItem.Builder().setUri(source).setCustomCacheKey(source.getEncodedPath() + "#" + source.getQueryParameter("gen"))
                .setMimeType(MimeTypes.VIDEO_MP4).build(), start);
        player.prepare();
        // Starts the tick loop; stop removes it.
        main.post(ticker);
    }

    final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (player == null || dead) return;
            // Sends a tick every 350 ms only while active, ready and wanting to play, and keeps
            // rescheduling until the player is gone or destroy runs.
            if (active && ready && player.getPlayWhenReady()) send("tick");
            main.postDelayed(this, 350);
        }
    };

    void fit() {
        if (texture == null || aspect <= 0) return;
        int width = layer.getWidth(), height = layer.getHeight();
        if (width < 1 || height < 1) return;
        int w = width, h = height;
        // Letterbox: a layer of 1080x1920 with aspect 16/9 keeps w = 1080 and gets h =
        // round(607.5) = 608.
        if (width > height * aspect) w = (int) Math.round(height * aspect); else h = (int) Math.round(width / aspect);
        if (w == videoW && h == videoH) return;
        videoW = w; videoH = h;
        texture.setLayoutParams(new FrameLayout.LayoutParams(videoW, videoH, Gravity.CENTER));
    }

    void send(String event) {
        // Nothing is sent without a port, after destroy, or when no session is open.
        if (pipe == null || dead || id <= 0) return;
        long now = player == null ? 0 : Math.max(0, player.getCurrentPosition());
        long total = player == null ? 0 : Math.max(0, player.getDuration());
        // Example message: "3|tick|1500|60000". A closed port throws IllegalStateException, which
        // is ignored.
        try { pipe.postMessage(new WebMessage(id + "|" + event + "|" + now + "|" + total)); }
        catch (IllegalStateException ignored) {}
    }

    /**
     * "error" must be sent before stop, because stop clears id and send would then do nothing.
     */
    void fail() { send("error"); stop(); }

    void stop() {
        // Resetting id first makes callbacks still pending from the old player ignore themselves.
        id = -1;
        main.removeCallbacks(ticker);
        ready = false;
        aspect = 0;
        videoW = videoH = 0;
        layer.setKeepScreenOn(false);
        ExoPlayer old = player;
        // player is nulled before release, so the ticker and handle already see no player.
        if (old != null) { player = null; try { old.release(); } catch (RuntimeException ignored) {} }
        if (texture != null) { layer.removeView(texture); texture = null; }
        host.immersive(false);
    }

    /**
     * A resume with a live player re-enters immersive mode and sends a tick at once.
     */
    void resume() { active = true; if (player != null) { host.immersive(true); send("tick"); } }
    void pause() { active = false; if (player != null) { player.pause(); send("paused"); } }
    /**
     * Clears all pending posts on the main handler, including ticks, dialogs and toasts.
     */
    void destroy() { dead = true; disconnect(); main.removeCallbacksAndMessages(null); }

    void manage(boolean zh) {
        // The cache dialog is offered only while active and with no playback.
        if (!active || player != null) return;
        // Reads the cache size on the io thread; if opening the cache throws, "Cache unavailable"
        // is shown instead.
        io.execute(() -> {
            try {
                long used = cache(host).getCacheSpace();
                main.post(() -> {
                    // Re-checked on the main thread, because state may change while the size is
                    // read.
                    if (dead || !active || player != null || host.isFinishing()) return;
                    // Example: 52,428,800 bytes shows "50.0 MB / 256 MB".
                    String size = String.format(Locale.US, "%.1f MB / 256 MB", used / 1048576d);
                    AlertDialog.Builder builder = new AlertDialog.Builder(host)
                            .setTitle(zh ? "视频缓存" : "Video cache")
                            .setMessage(size + "\n\n" + (zh ? "空间满时自动清理最久未使用的视频片段。清理缓存将保留账号和观看记录。"
                                    : "Older video segments are removed automatically. Clearing the cache keeps your account and watch history."))
                            .setNegativeButton(zh ? "关闭" : "Close", null);
                    // The clear button appears only when the cache holds data.
                    if (used > 0) builder.setPositiveButton(zh ? "清理缓存" : "Clear cache", (d, w) -> clear(zh));
                    builder.show();
                });
            } catch (Exception ignored) { notice(zh ? "缓存暂不可用" : "Cache unavailable"); }
        });
    }

    /**
     * The toast is shown only while the instance is alive and active.
     */
    void notice(String text) { main.post(() -> { if (!dead && active) Toast.makeText(host, text, Toast.LENGTH_SHORT).show(); }); }

    void clear(boolean zh) {
        io.execute(() -> {
            try {
                SimpleCache cache = cache(host);
                // Removes every key, then requires zero used space; if any remains, the throw
                // leads to the retry notice.
                for (String key : cache.getKeys()) cache.removeResource(key);
                if (cache.getCacheSpace() != 0) throw new IllegalStateException();
                notice(zh ? "视频缓存已清理" : "Video cache cleared");
            } catch (Exception ignored) { notice(zh ? "清理未完成，请重试" : "Unable to clear cache. Try again."); }
        });
    }
}
