/*
 * Shared Robolectric base for the app tests. start() queues the given answers on a local
 * MockWebServer, points Tools.cfgUrl at it and sets up MainActivity. It then takes the config
 * request and idles the looper until a WebView or a dialog shows. Helpers find the WebView as the
 * content view's first child and the latest AlertDialog. The host is shut down after every test.
 */
package meng52;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the host does, against a local config host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer cfgHost = new MockWebServer();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void stopHost() throws Exception {
        cfgHost.shutdown();
    }

    protected RecordedRequest start(MockResponse... answers) throws Exception {
        for (MockResponse answer : answers) {
            cfgHost.enqueue(answer);
        }
        // Set before the activity is built so that its config fetch goes to cfgHost. The path
        // keeps the prefix that MainActivityTest checks.
        Tools.cfgUrl = cfgHost.url("/static/h5/net_cfg.json?v=").toString();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Fails the test if no config request arrives within five seconds. The request is returned
        // so that its path can be checked.
        RecordedRequest request = cfgHost.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        waitForAnswer(activity);
        return request;
    }

    protected static MockResponse cfg(String json) {
        return new MockResponse().setBody(json);
    }

    protected ShadowWebView web() {
        return shadowOf(webView(activity));
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildCount() > 0 && content.getChildAt(0) instanceof WebView ? (WebView) content.getChildAt(0) : null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the config's answer shows: the WebView or a dialog. */
    static void waitForAnswer(MainActivity activity) throws InterruptedException {
        waitFor(() -> webView(activity) != null || dialog() != null);
    }

    /** Runs the main looper until done, for two seconds at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 10 ms sleep and one pass of the main looper, so that UI work
        // posted by the background fetch gets to run. On timeout it returns silently, and the
        // caller's own asserts fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }
}
