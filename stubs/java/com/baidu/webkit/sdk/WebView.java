/*
 * Stand-in for the embedded browser engine's WebView. The engine is a renderer and is not rebuilt:
 * no rendering, no JavaScript. This view fetches pages and web manifests over HTTP (sending the
 * settings' user agent) and calls the app's clients in the order a browser would: page started;
 * then on the main thread progress, the new history item, the page's theme colour whenever it
 * differs from the last one reported (its theme-color meta, or 0 without one; going back reports
 * it too), its manifest link, page finished and first screen painted. A failed load reports the error and shows the
 * client's error content; a response that isn't HTML goes to the DownloadListener.
 */
package com.baidu.webkit.sdk;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebView extends FrameLayout {

    private static final int ERROR_UNKNOWN = -1;
    private static final int ERROR_HOST_LOOKUP = -2;
    private static final int ERROR_CONNECT = -6;
    private static final int ERROR_TIMEOUT = -8;

    private static final Pattern THEME_COLOR =
            Pattern.compile("<meta\\s+name=\"theme-color\"\\s+content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern MANIFEST =
            Pattern.compile("<link\\s+rel=\"manifest\"\\s+href=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WebSettings settings = new WebSettings();
    private final List<Page> history = new ArrayList<>();
    private int index = -1;
    private int loadId; // a newer load, stopLoading or destroy drops the results of older loads
    private WebViewClient webViewClient = new WebViewClient();
    private WebChromeClient webChromeClient = new WebChromeClient();
    private DownloadListener downloadListener;
    private Page current;
    private int reportedThemeColor;

    private static class Page {
        final String url;
        final String content;
        final String manifestUrl;
        final int themeColor;

        Page(String url, String content, String manifestUrl, int themeColor) {
            this.url = url;
            this.content = content;
            this.manifestUrl = manifestUrl;
            this.themeColor = themeColor;
        }
    }

    public static class WebViewTransport {
        private WebView webView;

        public synchronized void setWebView(WebView webView) {
            this.webView = webView;
        }

        public synchronized WebView getWebView() {
            return webView;
        }
    }

    public WebView(Context context) {
        super(context);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
    }

    public WebSettings getSettings() {
        return settings;
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void setWebChromeClient(WebChromeClient client) {
        webChromeClient = client;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    // the page shown: its URL and its text
    public String getUrl() {
        return current == null ? null : current.url;
    }

    public String getContent() {
        return current == null ? null : current.content;
    }

    public void loadUrl(final String url) {
        final int id = ++loadId;
        webViewClient.onPageStarted(this, url, null);
        final String userAgent = settings.getUserAgentString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("User-Agent", userAgent);
                    int status = conn.getResponseCode();
                    final String mimeType = conn.getContentType();
                    if (mimeType == null || !mimeType.startsWith("text/html")) {
                        final String disposition = conn.getHeaderField("Content-Disposition");
                        final long length = conn.getContentLengthLong();
                        onMain(id, new Runnable() {
                            @Override
                            public void run() {
                                webChromeClient.onProgressChanged(WebView.this, 100);
                                if (downloadListener != null) {
                                    downloadListener.onDownloadStart(url, userAgent, disposition, mimeType, length);
                                }
                            }
                        });
                        return;
                    }
                    final String html = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    onMain(id, new Runnable() {
                        @Override
                        public void run() {
                            show(url, html);
                        }
                    });
                } catch (final IOException e) {
                    onMain(id, new Runnable() {
                        @Override
                        public void run() {
                            fail(id, url, e);
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    public void loadData(final String data, String mimeType, String encoding) {
        final int id = ++loadId;
        final String url = "data:" + mimeType + "," + Uri.encode(data);
        webViewClient.onPageStarted(this, url, null);
        onMain(id, new Runnable() {
            @Override
            public void run() {
                show(url, data);
            }
        });
    }

    public void getManifestInfo(final ManifestInfoCallback callback) {
        final String manifestUrl = current == null ? null : current.manifestUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ManifestInfo info = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
                    conn.setRequestProperty("User-Agent", settings.getUserAgentString());
                    info = new ManifestInfo(manifestUrl, read(conn.getInputStream()));
                } catch (Exception e) { // no manifest, unreachable or not JSON
                    e.printStackTrace();
                }
                final ManifestInfo result = info;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onManifestInfoAvailable(result);
                        } else {
                            callback.onManifestInfoFailed();
                        }
                    }
                });
            }
        }).start();
    }

    public boolean canGoBack() {
        return index > 0;
    }

    // back to the earlier entry, as kept in the back-forward cache
    public void goBack() {
        if (canGoBack()) {
            loadId++;
            current = history.get(--index);
            webViewClient.onPageStarted(this, current.url, null);
            reportThemeColor();
            webViewClient.onPageFinished(this, current.url);
        }
    }

    public void clearHistory() {
        history.clear();
        index = -1;
        if (current != null) {
            history.add(current);
            index = 0;
        }
    }

    /**
     * In this stub, stopLoading only drops the results of loads already started, and their
     * background fetch still runs to the end, unlike a real WebView, which stops the network load.
     */
    public void stopLoading() {
        loadId++;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * In this stub, destroy only drops pending results and the view keeps working afterwards,
     * unlike a real WebView, which must not be used once destroyed.
     */
    public void destroy() {
        loadId++;
    }

    private void onMain(final int id, final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (id == loadId) {
                    task.run();
                }
            }
        });
    }

    private void fail(int id, String url, IOException e) {
        int errorCode = e instanceof UnknownHostException ? ERROR_HOST_LOOKUP
                : e instanceof ConnectException ? ERROR_CONNECT
                : e instanceof SocketTimeoutException ? ERROR_TIMEOUT : ERROR_UNKNOWN;
        String errorContent = webViewClient.onGetErrorContent(this, errorCode, e.toString(), url);
        webViewClient.onReceivedError(this, errorCode, e.toString(), url);
        if (id == loadId) { // the client started no other load
            show(url, errorContent == null ? "" : errorContent);
        }
    }

    private void show(String url, String html) {
        webChromeClient.onProgressChanged(this, 100);
        Matcher manifest = MANIFEST.matcher(html);
        String manifestUrl = null;
        if (manifest.find()) {
            try {
                manifestUrl = new URL(new URL(url), manifest.group(1)).toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int themeColor = 0;
        Matcher meta = THEME_COLOR.matcher(html);
        if (meta.find()) {
            try {
                themeColor = Color.parseColor(meta.group(1));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        current = new Page(url, html, manifestUrl, themeColor);
        while (history.size() > index + 1) {
            history.remove(history.size() - 1);
        }
        history.add(current);
        index++;
        webViewClient.onNewHistoryItem(this, url, index);
        reportThemeColor();
        if (manifestUrl != null) {
            webViewClient.onManifestChanged(this);
        }
        webViewClient.onPageFinished(this, url);
        // The landing page type, element count and timing are fixed at 0 in this stub, and both
        // heights are the view's own height, where the engine reports values it measured on the
        // painted page.
        webViewClient.onFirstScreenPaintFinished(this, url, 0, getHeight(), getHeight(), 0, 0);
    }

    private void reportThemeColor() {
        if (current.themeColor != reportedThemeColor) {
            reportedThemeColor = current.themeColor;
            webViewClient.onThemeColorChanged(this, reportedThemeColor);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
