/*
 * Checks MainActivity through Page, which builds the activity and reaches its WebView client and
 * chrome client through Robolectric shadows. The tests cover the splash handing over to the entry
 * page, routing of intercepted requests, which links may leave for a browser, and the offline
 * screen with its retry. They also cover the order in which back is handled, the single
 * full-screen video slot with immersive mode, and how pause, resume and destroy reach the page,
 * the channel port and the updater pool. Each test gets a fresh Page, and close destroys it and
 * releases the shared video cache.
 */
package tv.belrenix.mobile.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Page page;
    /**
     * The window's decor view; every text and type lookup searches depth first from here.
     */
    View root;

    @Before public void start() { page = new Page(); root = page.activity.getWindow().getDecorView(); }
    @After public void close() throws Exception { page.close(); }

    /**
     * Returns null when no TextView carries the text, so calling isShown on the result requires
     * the offline view to stay in the tree even while it is hidden.
     */
    View offline() { return Page.text(root, "暂时无法连接黄果TV"); }
    ProgressBar progress() { return Page.find(root, ProgressBar.class); }

    /**
     * The splash is removed from the tree, not just hidden, once the page finishes. The offline
     * view stays attached but is not shown.
     */
    @Test public void startShowsSplashThenTheEntryPage() {
        assertTrue(Page.text(root, "黄果TV").isShown());
        ImageView mark = Page.find(root, ImageView.class);
        // find returns the first ImageView depth first, which is expected to be the splash mark.
        assertEquals(R.drawable.mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(Page.HOME, page.shadow().getLastLoadedUrl());
        page.finish();
        assertNull(Page.text(root, "黄果TV"));
        assertFalse(offline().isShown());
    }

    /**
     * Reads the whole stream and decodes it as UTF-8. The try block closes the stream, so a
     * response body can be read only once.
     */
    static String body(WebResourceResponse response) throws IOException {
        try (InputStream in = response.getData()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void routesEntryAssetsMissesAndNetwork() throws Exception {
        // Both the bare origin and index.html must serve the same entry HTML with no-store,
        // nosniff and a script-src 'self' policy, and it must link the JS asset.
        for (String entry : new String[] {"", "index.html"}) {
            WebResourceResponse html = page.intercept(Page.HOME + entry, true);
            assertEquals(200, html.getStatusCode());
            assertEquals("text/html", html.getMimeType());
            assertEquals("no-store", html.getResponseHeaders().get("Cache-Control"));
            assertEquals("nosniff", html.getResponseHeaders().get("X-Content-Type-Options"));
            assertTrue(html.getResponseHeaders().get("Content-Security-Policy").startsWith("script-src 'self';"));
            assertTrue(body(html).contains("/assets/hg-app-2.js"));
        }
        // Each pair is an asset path and its expected MIME type. Assets are served without a
        // Content-Security-Policy header.
        String[][] assets = {{"assets/hg-app-2.js", "application/javascript"}, {"assets/hg-app-2.css", "text/css"}, {"favicon.svg", "image/svg+xml"}};
        for (String[] asset : assets) {
            WebResourceResponse r = page.intercept(Page.HOME + asset[0], false);
            assertEquals(200, r.getStatusCode());
            assertEquals(asset[1], r.getMimeType());
            assertNull(r.getResponseHeaders().get("Content-Security-Policy"));
            assertFalse(body(r).isEmpty());
        }
        // An unknown asset or main-frame path under the origin gets 404, and so does a main-frame
        // request to a foreign host.
        assertEquals(404, page.intercept(Page.HOME + "assets/other.js", false).getStatusCode());
        assertEquals(404, page.intercept(Page.HOME + "other", true).getStatusCode());
        assertEquals(404, page.intercept("https://example.com/", true).getStatusCode());
        // A null result lets the WebView load the request itself. This happens for a foreign
        // subresource and for the api path under the origin.
        assertNull(page.intercept("https://example.com/a.png", false));
        assertNull(page.intercept(Page.HOME + "api/list", false));
    }

    /**
     * A same-origin navigation stays in the WebView. A foreign one is always consumed, but it
     * opens a browsable VIEW intent only when the request carries a user gesture.
     */
    @Test public void onlyTappedLinksLeaveForABrowser() {
        assertFalse(page.client().shouldOverrideUrlLoading(page.web, Page.request(Page.HOME + "index.html", true, false)));
        assertTrue(page.client().shouldOverrideUrlLoading(page.web, Page.request("https://example.com/x", true, false)));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertTrue(page.client().shouldOverrideUrlLoading(page.web, Page.request("https://example.com/x", true, true)));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/x", view.getDataString());
        // With checkActivities on, Robolectric throws when no activity resolves the intent, which
        // drives the no-browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.client().shouldOverrideUrlLoading(page.web, Page.request("http://example.com/y", true, true));
        assertEquals("找不到可用浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedMainFrameShowsOfflineScreenAndRetryReloads() {
        // A failed subresource leaves the page alone; only a main-frame failure shows the offline
        // view and hides the progress bar.
        page.client().onReceivedError(page.web, Page.request(Page.HOME + "a.png", false, false), null);
        assertFalse(offline().isShown());
        page.client().onReceivedError(page.web, Page.request(Page.HOME, true, false), null);
        assertTrue(offline().isShown());
        assertEquals(View.GONE, progress().getVisibility());
        // Progress reported while offline must not bring the bar back.
        page.web.getWebChromeClient().onProgressChanged(page.web, 40);
        assertEquals(View.GONE, progress().getVisibility());
        // Loading about:blank first means the last loaded URL after tapping retry proves that
        // retry reloaded the origin.
        page.web.loadUrl("about:blank");
        Page.text(root, "重新加载").performClick();
        assertFalse(offline().isShown());
        assertEquals(Page.HOME, page.shadow().getLastLoadedUrl());
        // A main-frame HTTP error status, here 503, also shows the offline view.
        page.client().onReceivedHttpError(page.web, Page.request(Page.HOME, true, false), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertTrue(offline().isShown());
    }

    /**
     * Back is handled in this order: a shown custom view is removed and its callback run, then the
     * page is asked through script about its .back-btn, then WebView history, and finally the
     * activity finishes.
     */
    @Test public void backLeavesVideoThenAsksThePageThenHistory() {
        page.finish();
        boolean[] hidden = {false};
        View video = new View(page.activity);
        page.web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        page.activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);

        page.activity.onBackPressed();
        assertTrue(page.shadow().getLastEvaluatedJavascript().contains(".back-btn"));
        android.webkit.ValueCallback<String> pending = page.shadow().getLastEvaluatedJavascriptCallback();
        // While the script reply is pending, another back press evaluates nothing new, so the
        // pending callback stays the same.
        page.activity.onBackPressed();
        assertSame(pending, page.shadow().getLastEvaluatedJavascriptCallback());
        // A "true" reply means the page handled back, so history is not touched.
        pending.onReceiveValue("true");
        assertEquals(0, page.shadow().getGoBackInvocations());

        page.shadow().setCanGoBack(true);
        page.activity.onBackPressed();
        page.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, page.shadow().getGoBackInvocations());
        assertFalse(page.activity.isFinishing());

        page.shadow().setCanGoBack(false);
        page.activity.onBackPressed();
        page.shadow().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    /**
     * From the offline screen, back finishes at once without asking the page.
     */
    @Test public void backFromTheOfflineScreenFinishes() {
        page.client().onReceivedError(page.web, Page.request(Page.HOME, true, false), null);
        page.activity.onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test public void fullScreenVideoIsShownOnceAndImmersiveReturnsOnFocus() {
        View first = new View(page.activity), second = new View(page.activity);
        boolean[] refused = {false}, closed = {false};
        WebChromeClient chrome = page.web.getWebChromeClient();
        chrome.onShowCustomView(first, () -> closed[0] = true);
        // Only one custom view may show at a time. The second is refused by running its callback
        // without attaching it, and the first stays as the last child of the WebView's parent.
        chrome.onShowCustomView(second, () -> refused[0] = true);
        android.view.ViewGroup frame = (android.view.ViewGroup) page.web.getParent();
        assertSame(first, frame.getChildAt(frame.getChildCount() - 1));
        assertTrue(refused[0]);
        assertNull(second.getParent());
        chrome.onHideCustomView();
        assertNull(first.getParent());
        assertTrue(closed[0]);

        android.view.WindowInsetsController bars = page.activity.getWindow().getInsetsController();
        // Immersive mode hides the system bars with swipe-to-reveal behavior.
        page.activity.immersive(true);
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        bars.show(WindowInsets.Type.systemBars());
        // Regaining focus hides bars that were shown meanwhile, as long as immersive mode is on.
        page.activity.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        page.activity.immersive(false);
        assertEquals(WindowInsets.Type.systemBars(), bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }

    /**
     * Pause must pause the WebView and run script that pauses the page's video. Destroy must
     * destroy and detach the WebView, close the page-side port and shut down the updater's pool.
     */
    @Test public void lifecycleReachesPagePlayerAndUpdater() {
        page.finish();
        page.controller.pause();
        assertTrue(page.shadow().wasOnPauseCalled());
        assertTrue(page.shadow().getLastEvaluatedJavascript().contains("v.pause()"));
        page.controller.resume();
        assertTrue(page.shadow().wasOnResumeCalled());
        page.controller.pause().stop().destroy();
        assertTrue(page.shadow().wasDestroyCalled());
        assertNull(page.web.getParent());
        assertTrue(page.port().getConnectedPort().isClosed());
        assertTrue(page.activity.updates.pool.isShutdown());
    }
}
