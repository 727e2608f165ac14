/*
 * Smoke run that prints what it sees instead of asserting. It builds a Page, prints whether the
 * splash text shows, then the loaded URL and the status code of the entry HTML and its three
 * assets. It then finishes the entry page, checks that the splash is gone and whether the offline
 * view shows, opens and releases one video over the page channel, and prints the replies.
 */
package tv.belrenix.mobile.preview;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity under Robolectric, plays the entry page and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Page page = new Page();
        View root = page.activity.getWindow().getDecorView();
        System.out.println("splash shown: " + (Page.text(root, "黄果TV") != null));
        System.out.println("loaded: " + page.shadow().getLastLoadedUrl());
        for (String path : new String[] {"", "assets/hg-app-2.js", "assets/hg-app-2.css", "favicon.svg"}) {
            // Only the empty path, which is the entry HTML, goes as a main-frame request; the
            // three assets go as subresource requests.
            System.out.println("GET /" + path + " -> " + page.intercept(Page.HOME + path, path.isEmpty()).getStatusCode());
        }
        page.finish();
        page.idle(500);
        System.out.println("splash shown: " + (Page.text(root, "黄果TV") != null));
        View offline = Page.text(root, "暂时无法连接黄果TV");
        System.out.println("offline screen: " + (offline != null && offline.isShown()));
        page.post("{\"action\":\"open\",\"id\":1,\"url\":\"http://203.0.113.21/videos/mtv-1-Sample.mp4?gen=1&token=t&expires=1\",\"mode\":\"auto\",\"ms\":0}");
        // The return value is ignored. If no "loaded" reply comes within until's 600 rounds, the
        // run goes on and prints whatever did arrive.
        page.until(() -> page.received().stream().anyMatch(m -> m.contains("|loaded|")));
        page.post("{\"action\":\"release\",\"id\":1}");
        System.out.println("messages to the page: " + page.received());
        page.controller.pause().stop().destroy();
        // Page keeps the server in a static field shared by every Page, so it has to be stopped
        // explicitly here.
        Page.server.stop();
    }
}
