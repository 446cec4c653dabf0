/*
 * Lets page script call a public static method of Tools by name on the UI thread. Any non-null
 * result goes back to the page through MainActivity.self.callJs as a JSON object holding that name
 * and the value.
 */
package meng52;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面与原生的桥：页面调用 BindingJs.callNative(Tools 的方法名, 参数)，
 * 原生回复 fromAndroidCall({"name": 方法名, "value": 值})
 */
public class BindingJs {
    private Activity mActivity;

    public BindingJs(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void callNative(final String name, final String str) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Object ret;
                    // The one-String-argument method is tried first, and the no-argument one only
                    // when that is missing, so str is then dropped. A void method gives null, and
                    // nothing is sent. Any other failure, a missing name included, is only logged.
                    try {
                        ret = Tools.class.getMethod(name, String.class).invoke(null, str);
                    } catch (NoSuchMethodException e) {
                        ret = Tools.class.getMethod(name).invoke(null);
                    }
                    if (ret != null) {
                        callJs(name, ret);
                    }
                } catch (Exception e) {
                    Log.e("BindingJs", "callNative " + name, e);
                }
            }
        });
    }

    public static void callJs(String name, Object value) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("value", value);
            MainActivity.self.callJs(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
