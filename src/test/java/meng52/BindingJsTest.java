/*
 * Drives BindingJs as the page would, using the object registered on the WebView as BindingJs
 * after a remote-config start. It checks what reaches the page as the last evaluated script, and
 * which dialog shows or which Intent starts.
 */
package meng52;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BindingJsTest extends AppTest {
    BindingJs page;

    @Before
    public void startGame() throws Exception {
        start(cfg(MainActivityTest.REMOTE));
        page = (BindingJs) web().getJavascriptInterface("BindingJs");
    }

    static String fromAndroidCall(String json) throws Exception {
        // The reply JSON reaches the page URL-encoded inside a javascript: call, so expected
        // strings are built the same way. For example, {"name":"x"} becomes
        // javascript:fromAndroidCall("%7B%22name%22%3A%22x%22%7D").
        return "javascript:fromAndroidCall(\"" + URLEncoder.encode(json, "utf-8") + "\")";
    }

    @Test
    public void jobsAnswerThroughFromAndroidCall() throws Exception {
        page.callNative("initSDK", "abc");
        assertEquals(fromAndroidCall("{\"name\":\"initSDK\",\"value\":\"abc\"}"), web().getLastEvaluatedJavascript());

        page.callNative("getAppName", "");
        assertEquals(fromAndroidCall("{\"name\":\"getAppName\",\"value\":\"com.djcy.game.sg\"}"), web().getLastEvaluatedJavascript());

        page.callNative("force_update_check", "");
        assertEquals(fromAndroidCall("{\"name\":\"force_update_check\",\"value\":\"1\"}"), web().getLastEvaluatedJavascript());

        // With the phone-state permission withdrawn, getPhoneID is expected to answer with the
        // ANDROID_ID set here.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        page.callNative("getPhoneID", "");
        assertEquals(fromAndroidCall("{\"name\":\"getPhoneID\",\"value\":\"a1b2c3\"}"), web().getLastEvaluatedJavascript());
    }

    @Test
    public void forceUpdateLinkShowsADialogWhoseButtonOpensTheUrl() {
        page.callNative("force_update_link", "{\"url\": \"http://game.example/new.apk\", \"title\": \"更新\", \"msg\": \"有新版本\", \"btn_ok\": \"下载\"}");
        assertEquals("有新版本", shadowOf(dialog()).getMessage().toString());

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://game.example/new.apk", open.getDataString());
    }

    @Test
    public void aNameThatToolsLacksChangesNothing() {
        // Neither call may reach the page. noSuchJob has no Tools method, and getIMEI is expected
        // to give no reply, dialog or started activity.
        page.callNative("noSuchJob", "abc");
        page.callNative("getIMEI", "abc");
        assertNull(web().getLastEvaluatedJavascript());
        assertNull(dialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void musicPlaysOnResumeAndStopsOnStop() throws Exception {
        controller.pause().stop();
        // Here the value is the number 1, not a quoted string. Stopping and later resuming the
        // activity send these replies with no page call.
        assertEquals(fromAndroidCall("{\"name\":\"music_stop\",\"value\":1}"), web().getLastEvaluatedJavascript());
        controller.restart().resume();
        assertEquals(fromAndroidCall("{\"name\":\"music_play\",\"value\":1}"), web().getLastEvaluatedJavascript());
    }
}
