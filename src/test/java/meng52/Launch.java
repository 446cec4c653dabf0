/*
 * Runs MainActivity once against the URL given by the cfgUrl system property, or against Tools'
 * own when none is given. It prints whether the splash shows, then the loaded URL, the dialog's
 * title and message, or that nothing came within the wait.
 */
package meng52;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: starts MainActivity and prints what it shows. Run on demand: mvn -q test -Dtest=Launch -DcfgUrl=... */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        if (System.getProperty("cfgUrl") != null) {
            Tools.cfgUrl = System.getProperty("cfgUrl");
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read right after setup, before waitForAnswer has run the looper.
        System.out.println("splash: " + (MainActivity.mSplash.isShowing() ? "showing" : "dismissed"));
        AppTest.waitForAnswer(activity);
        if (AppTest.webView(activity) != null) {
            System.out.println("webview loads: " + shadowOf(AppTest.webView(activity)).getLastLoadedUrl());
        } else if (AppTest.dialog() != null) {
            System.out.println("dialog: " + shadowOf(AppTest.dialog()).getTitle() + " / " + shadowOf(AppTest.dialog()).getMessage());
        } else {
            System.out.println("nothing loaded");
        }
    }
}
