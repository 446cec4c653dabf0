/*
 * Stand-in for the WebView cache library ren.yale.android.cachewebviewlib (no registry serves it):
 * only the Builder that MainActivity fills in; WebViewCacheInterceptorInst does the work.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

/**
 * Unset fields stay zero or null in this stub, whereas the library's Builder starts from a default
 * cache path, cache size and timeouts.
 */
public class WebViewCacheInterceptor {

    public static class Builder {
        Context mContext;
        File mCachePath;
        long mCacheSize;
        long mConnectTimeoutSecond;
        long mReadTimeoutSecond;
        String mAssetsDir;
        boolean mAssetsSuffixMod;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        public Builder setCachePath(File file) {
            mCachePath = file;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            mCacheSize = cacheSize;
            return this;
        }

        public Builder setConnectTimeoutSecond(long second) {
            mConnectTimeoutSecond = second;
            return this;
        }

        public Builder setReadTimeoutSecond(long second) {
            mReadTimeoutSecond = second;
            return this;
        }

        public Builder setAssetsDir(String dir) {
            mAssetsDir = dir;
            return this;
        }

        public Builder isAssetsSuffixMod(boolean suffixMod) {
            mAssetsSuffixMod = suffixMod;
            return this;
        }
    }
}
