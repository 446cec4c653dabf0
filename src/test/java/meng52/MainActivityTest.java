/*
 * Tests MainActivity's start-up against a local config host. The config is a JSON object whose key
 * for this app holds the remote page URL, with an optional localHtml entry listing scripts for the
 * bundled game.html. Cases cover the window flags and splash, the device id in the URL, fallback,
 * the retry dialog, splash timing, and links leaving the WebView. They also cover the phone-state
 * permission and back and destroy.
 */
package meng52;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * The URL in ENTRY ends in imei=, to which the device id is appended. REMOTE is a config
     * holding only that entry.
     */
    static final String ENTRY = "\"com.djcy.game.sg_yyjh\": \"http://game.example/index.html?imei=\"";
    static final String REMOTE = "{" + ENTRY + "}";

    @Test
    public void startShowsSplashFullScreenAndFetchesConfig() throws Exception {
        String path = start(cfg(REMOTE)).getPath();

        assertTrue(path, path.startsWith("/static/h5/net_cfg.json?v="));
        assertSame(activity, Tools.mMainActivity);
        assertTrue(MainActivity.mSplash.isShowing());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void remoteEntryLoadsItsUrlWithTheDeviceId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("866001");
        start(cfg(REMOTE));

        assertEquals("http://game.example/index.html?imei=866001", web().getLastLoadedUrl());
        assertNotNull(web().getJavascriptInterface("BindingJs"));

        // Each destroy is followed by a fresh start on the same host. An empty URL for this app
        // must leave the content view without a WebView.
        controller.destroy();
        start(cfg("{\"com.djcy.game.sg_yyjh\": \"\"}"));
        assertNull(webView(activity));

        controller.destroy();
        // Without the permission the id is empty, so the URL ends in imei= with nothing after it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        start(cfg(REMOTE));
        assertEquals("http://game.example/index.html?imei=", web().getLastLoadedUrl());
    }

    @Test
    public void localHtmlLoadsGameHtmlAndAppendsEveryScriptWhenFinished() throws Exception {
        start(cfg("{" + ENTRY + ", \"localHtml\": {\"js\": [\"base.js\"],"
                + " \"com.djcy.game.sg_yyjh\": {\"js\": [\"app1.js\", \"app2.js\"], \"cfg\": \"?server=1\"}}}"));
        assertEquals("file:///android_asset/game.html?server=1", web().getLastLoadedUrl());
        assertFalse(webView(activity).getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(webView(activity).getSettings().getAllowFileAccessFromFileURLs());

        // Called by hand because the shadow runs no page. The javascript: URL then loaded must set
        // a src for each shared and per-app script.
        web().getWebViewClient().onPageFinished(webView(activity), web().getLastLoadedUrl());

        String js = web().getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:"));
        for (String src : new String[] {"base.js", "app1.js", "app2.js"}) {
            assertTrue(src, js.contains(".src=\"" + src + "\";"));
        }
    }

    @Test
    public void localHtmlWithoutThisAppFallsBackToTheRemoteEntry() throws Exception {
        // When localHtml has no key for this app, the remote URL is loaded instead.
        start(cfg("{" + ENTRY + ", \"localHtml\": {\"js\": [\"base.js\"], \"other.app_yyjh\": {\"js\": [], \"cfg\": \"\"}}}"));
        assertEquals("http://game.example/index.html?imei=", web().getLastLoadedUrl());
    }

    @Test
    public void failingHostShowsTheNetworkDialogWhoseButtonFetchesAgain() throws Exception {
        // The first answer drops the connection, so the fetch fails and the dialog shows. The
        // second answer serves the retry that the dialog's button starts, hence two requests.
        start(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), cfg(REMOTE));
        assertEquals("网络异常，请检查网络重试", shadowOf(dialog()).getMessage().toString());
        assertEquals("提示", shadowOf(dialog()).getTitle().toString());

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> webView(activity) != null);

        assertEquals(2, cfgHost.getRequestCount());
        assertEquals("http://game.example/index.html?imei=", web().getLastLoadedUrl());
    }

    @Test
    public void splashIsDismissedOneSecondAfterThePageStarts() throws Exception {
        start(cfg(REMOTE));
        web().getWebViewClient().onPageStarted(webView(activity), web().getLastLoadedUrl(), null);

        // The dismissal is posted with a one-second delay. At 999 ms of looper time the splash
        // still shows, and one more millisecond dismisses it.
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        assertTrue(MainActivity.mSplash.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(MainActivity.mSplash.isShowing());
    }

    @Test
    public void otherSchemesAndDownloadsOpenOutsideTheWebView() throws Exception {
        start(cfg(REMOTE));
        WebViewClient client = web().getWebViewClient();

        // http(s) links stay in the WebView and return false. Another scheme, such as tel:,
        // returns true and starts an ACTION_VIEW Intent with that URI.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://game.example/next.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "tel:10086"));
        Intent tel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:10086", tel.getDataString());

        // A download is handed to a browsable ACTION_VIEW Intent rather than fetched by the app.
        web().getDownloadListener().onDownloadStart("http://game.example/game.apk", "", "", "", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://game.example/game.apk", download.getDataString());
    }

    @Test
    public void grantedPhoneStateFillsTheDeviceId() throws Exception {
        start(cfg(REMOTE));
        // While the permission is not granted, getDeviceId asks for it with
        // REQUEST_READ_PHONE_STATE.
        MainActivity.getDeviceId(activity);
        assertEquals(MainActivity.REQUEST_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_READ_PHONE_STATE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEquals("a1b2c3", MainActivity.mIMEI);

        // mIMEI is cleared and the phone-state read made to fail. A granted result must still fill
        // mIMEI, here from ANDROID_ID.
        MainActivity.mIMEI = null;
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_READ_PHONE_STATE,
                new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("a1b2c3", MainActivity.mIMEI);
    }

    @Test
    public void backIsIgnoredAndDestroyDestroysTheWebView() throws Exception {
        start(cfg(REMOTE));
        // Back is swallowed, and a later destroy must also destroy the WebView the activity holds.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        WebView webView = webView(activity);
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
