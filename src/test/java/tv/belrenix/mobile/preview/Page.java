package tv.belrenix.mobile.preview;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

import stubs.AppServer;

/** Starts MainActivity as the launcher does and plays the WebView's part for the entry page. */
final class Page {
    static final String HOME = "http://203.0.113.21/";
    static AppServer server;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Page() {
        serve();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Starts the stand-in server once and points Java's HTTP at it, so nothing reaches the app origin. */
    static synchronized void serve() {
        try {
            if (server == null) server = new AppServer(0, new File("stubs/data"));
        } catch (Exception e) { throw new IllegalStateException(e); }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Destroys the activity and releases the process-wide video cache, which the next test's sandbox would otherwise reuse. */
    void close() throws Exception {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        NativeVideo.io.submit(() -> {}).get();
        if (NativeVideo.store != null) { NativeVideo.store.release(); NativeVideo.store = null; }
    }

    ShadowWebView shadow() { return shadowOf(web); }
    WebViewClient client() { return shadow().getWebViewClient(); }

    WebResourceResponse intercept(String url, boolean mainFrame) {
        return client().shouldInterceptRequest(web, request(url, mainFrame, false));
    }

    /** The entry page commits and finishes, as the WebView reports it after loading the origin. */
    Page finish() {
        client().onPageStarted(web, HOME, null);
        client().onPageCommitVisible(web, HOME);
        client().onPageFinished(web, HOME);
        idle(200);
        return this;
    }

    /** The page's end of the channel that connect() hands over. */
    RoboWebMessagePort port() {
        List<RoboWebMessagePort[]> ports = shadow().getCreatedPorts();
        return ports.isEmpty() ? null : ports.get(ports.size() - 1)[1];
    }

    void post(String json) { port().postMessage(new android.webkit.WebMessage(json)); }

    List<String> received() { return port() == null ? Collections.emptyList() : port().getReceivedMessages(); }

    void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper in small steps, giving other threads real time, until the condition holds. */
    boolean until(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return true;
            idle(50);
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static <T extends View> T find(View root, Class<T> type) { return type.cast(first(root, type::isInstance)); }

    /** The view showing this text, or null. */
    static View text(View root, String text) {
        return first(root, v -> v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()));
    }

    /** The first view of the tree, depth first, that passes the test, or null. */
    static View first(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }
}
