/*
 * Drives the native video player by posting JSON actions on the page's channel port and reading
 * its replies, each of the form id|event|position|duration. The tests follow a sample through
 * loading, speed, play, pause, seek, end and release. They also check that malformed URLs answer
 * error and that stray or late messages get no reply, that play while the activity is paused
 * answers paused, and that soft mode leaves the disk cache empty. The rest covers a failing
 * decoder and the cache dialog in both languages. Each test starts with the entry page finished so
 * that a channel exists.
 */
package tv.belrenix.mobile.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaFormat;
import android.webkit.WebMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest {
    /**
     * Every bad URL in badUrlsAnswerErrorAndStrayMessagesAreDropped is this sample with exactly
     * one part changed.
     */
    static final String SAMPLE = "http://203.0.113.21/videos/mtv-1-Sample.mp4?gen=1&token=t&expires=9999999999";
    Page page;

    @Before public void start() { page = new Page().finish(); }
    @After public void close() throws Exception { page.close(); }

    void open(int id, String url, String mode) {
        // ms 0 starts from the beginning. Values are spliced in unescaped, so the url must not
        // contain quotes.
        page.post("{\"action\":\"open\",\"id\":" + id + ",\"url\":\"" + url + "\",\"mode\":\"" + mode + "\",\"ms\":0}");
    }
    void send(int id, String action, String extra) { page.post("{\"action\":\"" + action + "\",\"id\":" + id + extra + "}"); }
    /** The last message for this event, split into id, event, position and duration; null when none came. */
    String[] last(String event) {
        List<String> all = page.received();
        // Scans from the newest reply so that repeated events such as tick give the latest one.
        // The pipe is escaped because split takes a regex.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).split("\\|")[1].equals(event)) return all.get(i).split("\\|");
        return null;
    }
    /**
     * Returns false once until gives up, so a missing event fails the assertion instead of hanging
     * the test.
     */
    boolean waitFor(String event) { return page.until(() -> last(event) != null); }

    @Test public void playsSeeksPausesAndEndsTheSample() {
        open(1, SAMPLE, "auto");
        assertTrue(waitFor("loaded"));
        // The sample reports ready at position 0 with a duration of 3000 ms.
        assertEquals(Arrays.asList("1", "ready", "0", "3000"), Arrays.asList(last("ready")));
        send(1, "speed", ",\"speed\":2");
        assertEquals(2f, page.activity.media.player.getPlaybackParameters().speed, 0);
        // A speed of 4 is not applied, and the player keeps the previous 2.
        send(1, "speed", ",\"speed\":4");
        assertEquals(2f, page.activity.media.player.getPlaybackParameters().speed, 0);
        send(1, "play", "");
        assertTrue(page.until(() -> last("tick") != null && Long.parseLong(last("tick")[2]) > 0));
        send(1, "pause", "");
        assertFalse(page.activity.media.player.getPlayWhenReady());
        send(1, "seek", ",\"ms\":99999");
        // Seeking past the end clamps to one millisecond before the duration: 99999 becomes 2999
        // for a 3000 ms clip.
        assertEquals("2999", last("seeked")[2]);
        send(1, "play", "");
        assertTrue(waitFor("ended"));
        send(1, "release", "");
        // Release drops both the player and its texture.
        assertNull(page.activity.media.player);
        assertNull(page.activity.media.texture);
    }

    @Test public void badUrlsAnswerErrorAndStrayMessagesAreDropped() {
        // The variants are a foreign host, https, another file name, an added fragment, a
        // non-numeric gen, a different expires value and an empty token.
        String[] bad = {SAMPLE.replace("203.0.113.21", "example.com"), SAMPLE.replace("http:", "https:"),
            SAMPLE.replace("mtv-1-Sample", "other"), SAMPLE + "#f", SAMPLE.replace("gen=1", "gen=x"),
            SAMPLE.replace("expires=9999999999", "expires=1234567890123"), SAMPLE.replace("token=t", "token=")};
        for (int i = 0; i < bad.length; i++) {
            open(i + 1, bad[i], "auto");
            // Nothing else is received meanwhile, so reply i is exactly "id|error|0|0" for open
            // number i + 1.
            assertEquals(Arrays.asList(i + 1 + "|error|0|0"), page.received().subList(i, i + 1));
        }
        int count = page.received().size();
        // An open without an id gets no reply. Neither does the padded message with a fragment
        // before the query, and no player is created.
        page.post("{\"action\":\"open\",\"url\":\"" + SAMPLE + "\"}");
        char[] pad = new char[4096];
        Arrays.fill(pad, ' ');
        page.post("{\"action\":\"open\",\"id\":20,\"url\":\"" + SAMPLE.replace("?", "#?") + "\"}" + new String(pad));
        assertEquals(count, page.received().size());
        assertNull(page.activity.media.player);

        RoboWebMessagePort old = page.port();
        page.finish();
        // After finish() opens a fresh channel, a message on the old port draws no reply on either
        // port.
        old.postMessage(new WebMessage("{\"action\":\"open\",\"id\":21,\"url\":\"x\"}"));
        assertTrue(old.getReceivedMessages().size() == count && page.received().isEmpty());
        page.controller.pause().stop().destroy();
        // Once the activity is destroyed, even calling its message callback directly yields
        // nothing.
        page.port().getConnectedPort().getWebMessageCallback().onMessage(page.port().getConnectedPort(), new WebMessage("{\"action\":\"open\",\"id\":22,\"url\":\"x\"}"));
        assertTrue(page.received().isEmpty());
    }

    @Test public void playWhilePausedAnswersPaused() {
        open(1, SAMPLE, "auto");
        assertTrue(waitFor("loaded"));
        page.controller.pause();
        int count = page.received().size();
        send(1, "play", "");
        // The first reply after the activity pauses is "paused", and playback stays off.
        assertEquals("paused", page.received().get(count).split("\\|")[1]);
        assertFalse(page.activity.media.player.getPlayWhenReady());
    }

    @Test public void softModeSkipsTheDiskCache() throws Exception {
        open(1, SAMPLE, "soft");
        assertTrue(waitFor("loaded"));
        send(1, "release", "");
        // The test relies on this empty task finishing only after cache work queued earlier on
        // NativeVideo.io.
        NativeVideo.io.submit(() -> {}).get();
        assertEquals(0, NativeVideo.cache(page.activity).getCacheSpace());
    }

    @Test public void aFailingDecoderAnswersDecoderErrorOutsideSoftMode() {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 64, 36);
        // Registers a software-only AVC decoder whose configure step throws, so every auto-mode
        // open of the sample fails in the decoder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc").setIsSoftwareOnly(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(false)
                .setColorFormats(new int[] {21}).build()).build());
        ShadowMediaCodec.addDecoder("test.avc", new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {}
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) { throw new IllegalStateException("broken"); }
        }));
        open(1, SAMPLE, "auto");
        // Outside soft mode the failure is reported as decoderError and the player is dropped. In
        // soft mode the same failure answers a plain error for id 2.
        assertTrue(waitFor("decoderError"));
        assertNull(page.activity.media.player);
        open(2, SAMPLE, "soft");
        assertTrue(waitFor("error"));
        assertEquals("2", last("error")[0]);
    }

    /**
     * Resets recorded dialogs, asks for the cache dialog, waits for the io queue and runs the
     * looper. Returns the latest dialog, or null if none was shown.
     */
    AlertDialog askCache(boolean zh) throws Exception {
        ShadowAlertDialog.reset();
        page.post("{\"action\":\"cache\",\"zh\":" + zh + "}");
        NativeVideo.io.submit(() -> {}).get();
        page.idle(50);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void cacheDialogShowsTheSizeAndClears() throws Exception {
        open(1, SAMPLE, "auto");
        assertTrue(waitFor("loaded"));
        // While a player is open, asking for the cache shows no dialog.
        assertNull(askCache(true));
        send(1, "release", "");
        NativeVideo.io.submit(() -> {}).get();
        long used = NativeVideo.cache(page.activity).getCacheSpace();
        assertTrue(used > 0);
        AlertDialog dialog = askCache(true);
        assertEquals("视频缓存", shadowOf(dialog).getTitle().toString());
        // The size is shown in MiB with one decimal place; for example, 1572864 bytes gives "1.5
        // MB / 256 MB". Locale.US keeps the decimal point.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(String.format(java.util.Locale.US, "%.1f MB / 256 MB", used / 1048576d)));
        assertEquals("清理缓存", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clearing runs asynchronously, so the test polls for the toast before checking that the
        // cache is empty.
        assertTrue(page.until(() -> "视频缓存已清理".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, NativeVideo.cache(page.activity).getCacheSpace());

        dialog = askCache(false);
        assertEquals("Video cache", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("0.0 MB / 256 MB"));
        // With zh false the title is in English, and an empty cache hides the clear button.
        assertEquals(android.view.View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }
}
