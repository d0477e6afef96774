/*
 * Stand-in for the embedded browser engine's callback for WebView.getManifestInfo.
 */
package com.baidu.webkit.sdk;

public interface ManifestInfoCallback {

    void onManifestInfoAvailable(ManifestInfo manifestInfo);

    void onManifestInfoFailed();
}
