/*
 * Stand-in for the WebView cache library ren.yale.android.cachewebviewlib (no registry serves it):
 * serves files under the assets folder of the Builder, and fetches other http(s) GETs through
 * okhttp with its disk Cache; what it does not handle returns null for the WebView to load.
 */
package ren.yale.android.cachewebviewlib;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the library, which picks what to cache by file extension and its own cache rules, this
 * stub sends every http(s) GET that matches no indexed asset through okhttp. It relies only on
 * okhttp's disk Cache, retries from that cache when the network call throws, and returns null for
 * a non-success status.
 */
public class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptor.Builder mBuilder;
    private OkHttpClient mClient;
    private final List<String> mAssets = new ArrayList<>();

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        mBuilder = builder;
        mClient = new OkHttpClient.Builder()
                .cache(new Cache(builder.mCachePath, builder.mCacheSize))
                .connectTimeout(builder.mConnectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.mReadTimeoutSecond, TimeUnit.SECONDS)
                .build();
    }

    public void initAssetsData() {
        mAssets.clear();
        indexAssets(mBuilder.mAssetsDir, "");
    }

    private void indexAssets(String dir, String path) {
        try {
            String[] names = mBuilder.mContext.getAssets().list(dir);
            if (names == null || names.length == 0) {
                if (!path.isEmpty()) {
                    mAssets.add(path);
                }
                return;
            }
            for (String name : names) {
                indexAssets(dir + "/" + name, path + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null;
        }
        String path = Uri.parse(url).getPath();
        for (String asset : mAssets) {
            if (mBuilder.mAssetsSuffixMod ? path.endsWith(asset) : path.equals(asset)) {
                try {
                    AssetManager assets = mBuilder.mContext.getAssets();
                    return new WebResourceResponse(mimeType(url), null, assets.open(mBuilder.mAssetsDir + asset));
                } catch (IOException e) {
                    return null;
                }
            }
        }
        Request request = new Request.Builder().url(url).build();
        try {
            return toResponse(mClient.newCall(request).execute());
        } catch (IOException e) {
            // offline: what okhttp's Cache kept on disk
            try {
                return toResponse(mClient.newCall(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()).execute());
            } catch (IOException e2) {
                return null;
            }
        }
    }

    private static WebResourceResponse toResponse(Response response) {
        if (!response.isSuccessful()) {
            response.close();
            return null;
        }
        MediaType type = response.body().contentType();
        Charset charset = type == null ? null : type.charset();
        return new WebResourceResponse(type == null ? mimeType(response.request().url().toString()) : type.type() + "/" + type.subtype(),
                charset == null ? null : charset.name(), response.body().byteStream());
    }

    private static String mimeType(String url) {
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        return type == null ? "application/octet-stream" : type;
    }
}
