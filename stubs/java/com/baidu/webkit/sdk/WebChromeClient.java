/*
 * Stand-in for the embedded browser engine's WebChromeClient: the callbacks that the app overrides.
 */
package com.baidu.webkit.sdk;

import android.os.Message;

public class WebChromeClient {

    public void onProgressChanged(WebView view, int newProgress) {
    }

    // return true and send resultMsg, holding a WebViewTransport with the new WebView, to open the window
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }
}
