/*
 * Stand-in for the embedded browser engine's WebViewClient: the callbacks that the app overrides,
 * each doing nothing by default.
 */
package com.baidu.webkit.sdk;

import android.graphics.Bitmap;

public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    // the page to show for a failed load; null shows none
    public String onGetErrorContent(WebView view, int errorCode, String description, String failingUrl) {
        return null;
    }

    public void onNewHistoryItem(WebView view, String url, int index) {
    }

    public void onThemeColorChanged(WebView view, int color) {
    }

    public void onManifestChanged(WebView view) {
    }

    public void onFirstScreenPaintFinished(WebView view, String currentUrl, int wiseLandingPageType,
                                           int firstScreenHeight, int viewPortHeight, int firstScreenElementCnt,
                                           int diffDomCompleteAndFirstPaintTime) {
    }
}
