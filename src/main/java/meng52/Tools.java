/*
 * Static helpers that reach the app through mMainActivity, which MainActivity sets in onCreate
 * before any of them run. Several take a String and reply by calling BindingJs.callJs under their
 * own name, such as getPhoneID or force_update_check. getIMEI reads the telephony ID only with
 * READ_PHONE_STATE granted. force_update_link turns a JSON spec into a dialog that opens a URL
 * through other_fun.
 */
package meng52;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

public class Tools {

    public static Activity mMainActivity;


    /**
     * Appended to the argument in initSDK before it is sent back through BindingJs.callJs.
     */
    public static String chName = "";//渠道包标记


    /**
     * Suffix added to the package name to form the key that MainActivity.getURLjson looks up in
     * the config JSON.
     */
    public static String chName_package = "_yyjh"; //包名包装


    /**
     * MainActivity.initCfg appends a timestamp directly to this string, so it has to end where a
     * query value can follow.
     */
    public static String cfgUrl = "http://cdn1.config-host.example/static/h5/net_cfg.json?v="; //配置地址


    public static void init(){

    }

    public static void initSDK(String str){
        BindingJs.callJs("initSDK", str + Tools.chName);
    }

    public static void login(String str){
    }

    public static void pay(String str){
    }

    public static void pay_alipay(String str){

    }

    public static void savePlayerInfo(String str){

    }

    public static void showfloat()
    {
    }

    public static void hidefloat()
    {
    }

    public static void checkUpdate(String str){


    }

    public static void alert(String str) {

        Log.i("----测试映射---","onPayResult: "+ str);

    }



    //获取电话唯一ID
    public static void getPhoneID(String str){
        // Uses the same fallback as MainActivity.getDeviceId but never requests permission. A
        // SecurityException or a null IMEI yields ANDROID_ID, which is then sent to the page under
        // getPhoneID.
        String mDeviceId = "";
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) Tools.mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if(mTelephonyManager.getDeviceId() != null){
                mDeviceId = mTelephonyManager.getDeviceId();
            }
            else{
                /*
                 * getDeviceId() 返回null,设备上无序列号
                 */
                mDeviceId = Settings.Secure.getString(Tools.mMainActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        catch (SecurityException e) {
            // Android 10起getDeviceId()抛出SecurityException,同样用ANDROID_ID
            mDeviceId = Settings.Secure.getString(Tools.mMainActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        BindingJs.callJs("getPhoneID", mDeviceId);
    }

    public static String getAppName()
    {
        return  Tools.mMainActivity.getPackageName();

    }
    /**
     * Reports the installed versionCode to the page as a string; for example, 12 becomes "12".
     * Failures are only logged, so the page gets no reply in that case.
     */
    public static void force_update_check(String str)
    {
        PackageManager packageManager = Tools.mMainActivity.getPackageManager();
        try{
            //getPackageName()是当前应用的包名

            PackageInfo packInfo = packageManager.getPackageInfo(Tools.mMainActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
            int version = packInfo.versionCode;
            BindingJs.callJs("force_update_check", "" + version);
        } catch (Exception e) {
            e.printStackTrace();
        }catch (java.lang.NoSuchMethodError e){
            e.printStackTrace();
        }


    }
    /**
     * Expects JSON with url, title, msg and btn_ok; a parse error or a missing key shows nothing.
     * Tapping outside does not close the dialog, and confirming opens url through other_fun.
     */
    public static void force_update_link(String str)
    {
        try {
            JSONObject json = new JSONObject(str);

            final String downloadUrl = json.getString("url");
            new AlertDialog.Builder(Tools.mMainActivity)
                    .setTitle(json.getString("title"))
                    .setMessage(json.getString("msg"))
                    .setPositiveButton(json.getString("btn_ok"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Tools.other_fun(downloadUrl);
                                }
                            }).show().setCanceledOnTouchOutside(false);


        } catch (Exception e) {


        }
    }

    /**
     * Returns the device ID only when READ_PHONE_STATE is granted and the call succeeds. A null,
     * refused or unread value becomes an empty string, never null.
     */
    public static String getIMEI(Context context) {
        String mIMEI= "";// 设备ID号
        TelephonyManager telephonyManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        int permissionCheck= context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context.getPackageName());
        if (PackageManager.PERMISSION_GRANTED == permissionCheck){
            try {
                mIMEI= telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                // Android 10起getDeviceId()抛出SecurityException,同未授权
            }
        }
        if (mIMEI == null || mIMEI.isEmpty()){
            mIMEI= "";
        }
        return mIMEI;
    }

    public static void checkPackage(String str){
        // Replies 1 under checkPackage whatever the argument is.
        BindingJs.callJs("checkPackage", 1);
    }

    //第三方web
    public static void other_fun(String str){
        // Opens any URI through ACTION_VIEW; a failure to start an activity is caught and ignored.
        try {

            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            it.setData(Uri.parse(str));
            Tools.mMainActivity.startActivity(it);

        } catch (Exception e) {

        }
    }


}
