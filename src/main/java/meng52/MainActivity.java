/*
 * Hosts a full-screen WebView game shell. onCreate sets up the request cache and a splash dialog,
 * then initCfg fetches a JSON config over OkHttp with a timestamp appended to the URL. The OkHttp
 * callback runs off the UI thread, so it posts the body, or the marker "error", to urlHandler.
 * urlHandler either parses it in getURLjson, which builds the WebView through init, or shows a
 * retry dialog that calls initCfg again. The splash closes once a page starts, and script tags
 * listed in the config are injected when it finishes.
 */
package meng52;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback  {
    private WebView mWeb;

    /**
     * Set by initCfg through Tools.getIMEI and overwritten by getDeviceId; init appends it to the
     * remote page URL when no local page is configured.
     */
    public static String mIMEI;// 设备ID号
    /**
     * Passed to requestPermissions in getDeviceId and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_PHONE_STATE = 1; //PHONE_STATE

    /**
     * The OkHttp callbacks in initCfg reach urlHandler through this static reference.
     */
    public static MainActivity self;
    /**
     * Shown in onCreate before the config request and dismissed from onPageStarted once a page
     * begins loading.
     */
    public static Splash mSplash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title-bar feature must be requested before any content view is set, which happens
        // only later in init.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both static references are assigned before initCfg starts the network request, because
        // its callbacks and the Tools methods dereference them.
        self = this;
        Tools.mMainActivity = this;
        Tools.init(); //第三方的登录的初始化

        // The cache interceptor is set up before any WebView exists, because mWebViewClient routes
        // every resource request through WebViewCacheInterceptorInst.
        initCache();

        mSplash  = new Splash(this);
        mSplash.show();

        initCfg();

    }



    /**
     * 请求状态码
     *
     * @param requestCode  1
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //requestCode即所声明的权限获取码，在checkSelfPermission时传入
        switch (requestCode) {
            // Only the first grant result is checked, since getDeviceId requests just
            // READ_PHONE_STATE. On a grant, getDeviceId runs again, now takes the read branch, and
            // stores the ID in mIMEI.
            case REQUEST_READ_PHONE_STATE:
                //如果用户同意权限，执行我们的操作
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getDeviceId(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取设备唯一码，结果保存在mIMEI中
     *
     * @param mContext // 上下文
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context mContext) {
        String mDeviceId = "";
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            // Without READ_PHONE_STATE this only asks for it and reads nothing; the ID is read
            // later from onRequestPermissionsResult. The cast means mContext must be an Activity
            // on this path.
            if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请权限需要Activity类型
                ActivityCompat.requestPermissions((Activity) mContext, new String[] {android.Manifest.permission.READ_PHONE_STATE},REQUEST_READ_PHONE_STATE);
            } else {
                try {
                    // A null IMEI falls back to ANDROID_ID, so mIMEI still gets a value on devices
                    // without a telephony ID.
                    if (mTelephonyManager.getDeviceId() != null) {
                        mDeviceId = mTelephonyManager.getDeviceId();
                        mIMEI = mDeviceId;
                    } else {
                        /*
                            * getDeviceId() 返回null,设备上无序列号
                            */
                        mDeviceId = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        mIMEI = mDeviceId;
                    }
                } catch (SecurityException e) {
                    // Android 10起getDeviceId()抛出SecurityException,同样用ANDROID_ID
                    mDeviceId = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    mIMEI = mDeviceId;
                }
            }
            Log.d("deviceId--->", mDeviceId);
        }
        // Every path returns an empty string; callers get the identifier from mIMEI instead.
        return "";
    }

    private void initCfg() {
        // Tools.getIMEI reads the ID only when READ_PHONE_STATE is already granted; otherwise
        // mIMEI becomes empty here.
        mIMEI = Tools.getIMEI(this);

        // The millisecond timestamp is appended as the value of the config URL's query, so each
        // request uses a distinct URL.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        final String time = formatter.format(curDate);
        sendRequestWithOkhttp(Tools.cfgUrl + time, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure posts the literal "error", which urlHandler treats as the signal to
                // show the retry dialog.
                Message message = new Message();
                message.obj = "error";
                MainActivity.self.urlHandler.sendMessage(message);//UI线程更新UI
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message message = new Message();
                message.what = 0;
                // The body is read here on the OkHttp worker thread; only the resulting string
                // crosses over to the UI thread.
                message.obj = response.body().string();
                MainActivity.self.urlHandler.sendMessage(message);//UI线程更新UI
            }
        });
    }

    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs where the
     * dialog and WebView can be touched. A response whose text is exactly "error" is treated the
     * same as a network failure.
     */
    Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String response = (String) msg.obj;
            if(response.equals("error")) {
                showNormalDialog("网络异常，请检查网络重试");
            } else {
                getURLjson(response);
            }
        }
    };

    /**
     * Every confirmation restarts the whole config fetch, so failures cycle between this dialog
     * and initCfg until a request succeeds.
     */
    private void showNormalDialog(String str){
        /* @setTitle 设置对话框标题
         * @setMessage 设置对话框消息提示
         */
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(str);
        normalDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                initCfg();
            }
        });
        normalDialog.show();
    }

    /**
     * Builds a new OkHttpClient on each call; enqueue runs the request asynchronously and invokes
     * callback on a background thread.
     */
    public void sendRequestWithOkhttp(String url, okhttp3.Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Script URL lists from the config's localHtml block; onPageFinished injects them only when
     * both are set.
     */
    private JSONArray baseJs = null;
    private JSONArray addJs = null;

    /**
     * The config must contain a key made of the package name plus Tools.chName_package; for
     * example, package a.b gives the key a.b_yyjh. A missing key throws and shows the retry
     * dialog. If localHtml has an entry under the same key, its cfg is loaded with the bundled
     * game.html and takes precedence over the remote value. Otherwise a non-empty remote value is
     * loaded.
     */
    private void getURLjson(String response) {
        boolean isLocalH5 = false;
        try {
            JSONObject j = new JSONObject(response);
            String appName = getPackageName() + Tools.chName_package;
            String cfgs = j.getString(appName);

            if(j.has("localHtml")) {
                JSONObject jo = j.getJSONObject("localHtml");
                // baseJs is set whenever localHtml exists, even when this app has no entry there;
                // addJs then stays null, so no scripts get injected.
                baseJs = jo.getJSONArray("js");

                JSONObject fo = jo.optJSONObject(appName);
                if(fo != null) {
                    isLocalH5 = true;
                    addJs = fo.getJSONArray("js");
                    String cfg = fo.getString("cfg");
                    init(cfg, true);
                }
            }

            if(!isLocalH5) {
                // An empty remote value means init is not called and no WebView is created.
                if(!cfgs.isEmpty()) {
                    init(cfgs, isLocalH5);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showNormalDialog("网络异常，请检查网络重试");
        }
    }

    /**
     * Builds one JavaScript string that appends a script element for each URL, with baseJs entries
     * first and then addJs. Each variable is named game_js plus the entry's index within its own
     * list. Any exception, such as a non-string entry, yields an empty script.
     */
    private String gameJS() {
        String s = "";
        try{
            for (int i = 0; i < baseJs.length(); i++) {
                String js = baseJs.getString(i);
                s += "var game_js"+ i +" = document.createElement(\"script\");";
                s += "game_js"+ i +".src=\""+ js +"\";";
                s += "document.body.appendChild(game_js"+ i +");";
            }

            for (int i = 0; i < addJs.length(); i++) {
                String js = addJs.getString(i);
                s += "var game_js"+ i +" = document.createElement(\"script\");";
                s += "game_js"+ i +".src=\""+ js +"\";";
                s += "document.body.appendChild(game_js"+ i +");";
            }

            return s;
        }catch (Exception e) {
            return "";
        }
    }

    /**
     * Resources are cached under game_cache in the app's files directory with a cap of
     * 1024*1024*1024 bytes. The library is also pointed at the game_local_assets directory in
     * assets. initAssetsData runs after init, so the instance already holds this configuration.
     */
    private void initCache() {
        final String ASSETS_DIR = "game_local_assets";

        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder
                .setCachePath(new File(getApplicationContext().getFilesDir(), "game_cache"))
                .setCacheSize(1024*1024*1024)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(20);

        builder.setAssetsDir(ASSETS_DIR);
        builder.isAssetsSuffixMod(true);

        WebViewCacheInterceptorInst.getInstance().init(builder);
        WebViewCacheInterceptorInst.getInstance().initAssetsData();
    }

    /**
     * The WebView is created only after a config arrives. In local mode cfgs is appended directly
     * to the bundled game.html URL; in remote mode mIMEI is appended to cfgs.
     */
    private void init(String cfgs, Boolean isLocalH5) {
        mWeb = new WebView(this);
        mWeb.setWebViewClient(mWebViewClient);

        // Exposes a BindingJs instance to page script under the global name BindingJs.
        mWeb.addJavascriptInterface(new BindingJs(this), "BindingJs");

        WebSettings settings = mWeb.getSettings();
        // 设置与Js交互的权限
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setAllowContentAccess(true);
        // File URLs may not read other files or other origins, while general file access stays
        // enabled.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);

        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setMediaPlaybackRequiresUserGesture(false);
        // 添加WebView
        setContentView(mWeb);
        if(isLocalH5) {
            String url = "file:///android_asset/game.html"+ cfgs;
            mWeb.loadUrl(url);
        } else {
            mWeb.loadUrl(cfgs + mIMEI);
        }

        mWeb.setDownloadListener(mDownloadListener);
    }

    /**
     * 下载的监听
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        // Downloads are not handled in-app. The URL goes to whatever activity handles ACTION_VIEW
        // with CATEGORY_BROWSABLE, and startActivity throws if none exists.
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            //交给浏览器打开下载地址
            Intent intent = new Intent(
                    Intent.ACTION_VIEW);
            intent.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(url));

            Tools.mMainActivity.startActivity(intent);
        }
    };
    /**
     * 刷新按钮
     */
    public void reLoad() {

        // Does nothing before init has created the WebView or after onDestroy has cleared it.
        if(mWeb != null){
            mWeb.reload();
        }
    }

    /**
     * 触发Js
     *
     * @param jsStr js的字符串
     */
    public void callJs(final String jsStr) {

        // Posted to the UI thread because WebView must be called there, which lets callers invoke
        // this from bridge or network threads.
        runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                // Android 4.4之后用这个

                String urlEncode = "";
                try {
                    // The payload is URL-encoded so quotes and newlines cannot break the
                    // JavaScript string literal. fromAndroidCall receives the encoded form; for
                    // example, "a b&c" arrives as "a+b%26c".
                    urlEncode = URLEncoder.encode(jsStr, "utf-8");
                } catch (Exception e) {

                    e.printStackTrace();
                    Log.e("===error===callJs1===",jsStr);
                }
                // If encoding fails, the call still goes out with an empty argument. mWeb is used
                // without a null check, so init must have run. The returned value is ignored.
                mWeb.evaluateJavascript("javascript:fromAndroidCall(\"" + urlEncode + "\")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

    // Webviews
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Nullable
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The WebResourceRequest overload serves API 21 and later, while the String overload
            // serves older versions. Both hand every request to the cache interceptor.
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
        }

        @Nullable
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL not starting with "http", which also covers https, is handed to the system
            // as ACTION_VIEW, for example tel: links. Returning true keeps the WebView from
            // loading it, even when no app can open it.
            if (!(url.startsWith("http") || url.startsWith("https"))) {
                //处理非http、https开头的url，比如tel或者自定义的协议头
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Tools.mMainActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            //返回false，表示不拦截，正常加载
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Each page start posts another dismissal one second later, so redirects or reloads
            // queue repeated dismiss runnables.
            mSplash.dismissSplash();
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // Runs after every finished page load, but only in local mode, where both lists were
            // set.
            if(baseJs != null && addJs != null) {
                mWeb.loadUrl("javascript:" + gameJS());
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing mWeb makes reLoad, onResume and onStop skip their WebView work afterwards.
        if (mWeb != null) {
            mWeb.destroy();
            mWeb = null;
        }

        super.onDestroy();
    }

    /**
     * The back key is swallowed entirely, so it never finishes the activity or navigates back in
     * the page.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {

        // Sends music_play through BindingJs.callJs on each resume; the null check skips it before
        // init has run.
        if(mWeb != null) {
            BindingJs.callJs("music_play", 1);
        }
        super.onResume();

    }

    @Override
    protected void onStop() {
        if(mWeb != null) {
            // Sends music_stop when the activity leaves the screen, matching the music_play sent
            // in onResume.
            BindingJs.callJs("music_stop", 1);
        }
        super.onStop();

    }

    @Override
    protected void onPause() {

        super.onPause();
    }
}
