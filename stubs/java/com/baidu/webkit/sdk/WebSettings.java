/*
 * Stand-in for the embedded browser engine's WebSettings. Only the user agent is used (sent with
 * every request); the other settings are no-ops, as this engine has no use for them.
 */
package com.baidu.webkit.sdk;

import android.os.Build;

public class WebSettings {

    private String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
            + " Build/" + Build.ID + "; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36";

    public String getUserAgentString() {
        return userAgent;
    }

    public void setUserAgentString(String ua) {
        userAgent = ua;
    }

    public void setJavaScriptEnabled(boolean flag) {
    }

    public void setAllowFileAccess(boolean allow) {
    }

    public void setImagesEnabled(boolean flag) {
    }

    public void setBlockNetworkImage(boolean flag) {
    }

    public void setUseWideViewPort(boolean use) {
    }

    public void setLoadWithOverviewMode(boolean overview) {
    }

    public void setGeolocationEnabled(boolean flag) {
    }

    public void setDatabaseEnabled(boolean flag) {
    }

    public void setDomStorageEnabled(boolean flag) {
    }

    public void setAppCacheEnabled(boolean flag) {
    }

    public void setSupportMultipleWindows(boolean support) {
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
    }

    public void setDefaultTextEncodingName(String encoding) {
    }

    public void setAllowFileAccessFromFileURLs(boolean flag) {
    }
}
