/*
 * Hosts one web view inside a fragment and links its events to the owning LavasActivity.
 * onCreateView builds the layout and calls initWebView, which installs the page client, download
 * listener, settings and chrome client, then either loads the URL from setUrl or completes a
 * new-window request from setMessage. Manifest and meta theme color events update a ThemeColor
 * record and push the result to the progress bar and the activity's status bar. A stack of copies,
 * one per earlier history entry, lets a back press restore the previous page's colors. Non-web
 * links and downloads go to other apps through intents, and key and lifecycle events are forwarded
 * to the web view.
 */
package com.baidu.lavasapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.lavasapp.util.AssetsUtil;
import com.baidu.lavasapp.util.LauncherModeParseUtil;
import com.baidu.lavasapp.util.UAFormatUtil;
import com.baidu.webkit.sdk.ManifestInfo;
import com.baidu.webkit.sdk.ManifestInfoCallback;
import com.baidu.webkit.sdk.WebChromeClient;
import com.baidu.webkit.sdk.WebSettings;
import com.baidu.webkit.sdk.WebView;
import com.baidu.webkit.sdk.WebViewClient;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class LavasFragment extends Fragment {

    /**
     * Set in onCreateView by a cast, so any host other than a LavasActivity throws
     * ClassCastException there.
     */
    LavasActivity lavasActivity;
    WebView webView;
    ProgressBar pageLoading;
    FrameLayout content;
    String url;
    /**
     * Becomes true only after the first manifest read that succeeds; from then on manifest changes
     * only refresh the manifest theme color. A failed read leaves it false, so the next change
     * retries the full setup.
     */
    boolean hasGetWebAppShortcutData = false;
    /**
     * One-shot flag: when true, the next first-screen paint runs the activity's update check and
     * clears it.
     */
    boolean shouldCheckUpdate = false;

    /**
     * Colors of the page now shown; a back press replaces this reference with the object popped
     * from themeColorStack.
     */
    ThemeColor themeColor;

    /**
     * Copies of themeColor, one per history entry below the current one, so its size follows the
     * current history index (see onNewHistoryItem).
     */
    Stack<ThemeColor> themeColorStack;

    /**
     * Zero in either field means unset, so getThemeColor falls through to the next source.
     */
    private class ThemeColor {
        public int metaThemeColor = 0;
        public int manifestThemeColor = 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lavas, container, false);
        lavasActivity = (LavasActivity) getActivity();
        pageLoading = (ProgressBar) view.findViewById(R.id.pb_page_loading);
        content = (FrameLayout) view.findViewById(R.id.content);
        themeColor = new ThemeColor();
        themeColorStack = new Stack<ThemeColor>();
        // The fields above must be set first, because initWebView adds the view to content, may
        // reset pageLoading, and installs callbacks that read themeColor and the stack.
        initWebView();
        return view;
    }


    private void initWebView() {
        webView = new WebView(lavasActivity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onNewHistoryItem(WebView webView, String url, int index) {
                // Drops entries at this index and above, discarding colors of forward history the
                // new entry replaces. Example: stack size 2 and index 1 pops twice to empty, then
                // the push below leaves size 1, equal to the index.
                while (themeColorStack.size() >= index && themeColorStack.size() > 0) {
                    themeColorStack.pop();
                }
                // Saves a copy of the colors current when the new entry appears, so back
                // navigation can restore them; index 0 has no earlier entry to save. Being a copy,
                // later edits to themeColor do not change the saved entry.
                if (index > 0) {
                    ThemeColor newThemeColor = new ThemeColor();
                    newThemeColor.manifestThemeColor = themeColor.manifestThemeColor;
                    newThemeColor.metaThemeColor = themeColor.metaThemeColor;
                    themeColorStack.push(newThemeColor);
                }
                super.onNewHistoryItem(webView, url, index);
            }

            @Override
            public void onManifestChanged(WebView view) {
                super.onManifestChanged(view);
                // Full setup runs only for the first manifest and only when a URL was given;
                // fragments made for a new window have no URL and always take the else branch.
                if (!hasGetWebAppShortcutData && !TextUtils.isEmpty(url)) {
                    view.getManifestInfo(new ManifestInfoCallback() {
                        @Override
                        public void onManifestInfoAvailable(ManifestInfo manifestInfo) {
                            hasGetWebAppShortcutData = true;
                            lavasActivity.setBackgroundColor(manifestInfo.mBgColor);
                            themeColor.manifestThemeColor = manifestInfo.mThemeColor;
                            lavasActivity.setThemeColor(manifestInfo.mThemeColor);
                            // Goes through getThemeColor instead of using the manifest color
                            // directly, so a meta theme color already reported by the page keeps
                            // precedence.
                            setLoadingColor(getThemeColor());
                            lavasActivity.setStatusBarColor(getThemeColor());
                            lavasActivity.setAppNme(manifestInfo.mName);
                            lavasActivity.setDisplay(manifestInfo.mDisplay);
                            // Picks, among PNG and JPEG icons, the one whose larger side is
                            // closest to 192; a tie keeps the earlier icon. Example: 144x144 gives
                            // gap 48 and 512x512 gives gap 320, so the 144 icon wins. Other types
                            // are skipped, and with none left no main icon is set.
                            ManifestInfo.IconInfo result = null;
                            for (ManifestInfo.IconInfo info :
                                    manifestInfo.mIcons) {
                                if (info.mIconType.equals("image/png") || info.mIconType.equals("image/jpg") || info.mIconType.equals("image/jpeg")) {
                                    if (result == null) {
                                        result = info;
                                    } else {
                                        int infoGap = info.mHeight1 > info.mWidth1 ? info.mHeight1 : info.mWidth1;
                                        infoGap -= 192;
                                        infoGap = Math.abs(infoGap);
                                        int resultGap = result.mHeight1 > result.mWidth1 ? result.mHeight1 : result.mWidth1;
                                        resultGap -= 192;
                                        resultGap = Math.abs(resultGap);
                                        if (infoGap < resultGap) {
                                            result = info;
                                        }
                                    }
                                }
                            }
                            if (result != null) {
                                lavasActivity.setMainIcon(result.mIconUrl);
                            }
                            // If the extra manifest data is not valid JSON the callback returns
                            // here, after colors, name, display and icon are already applied, and
                            // launcher handling is skipped.
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(manifestInfo.mManifestExtra);
                            } catch (JSONException e) {
                                return;
                            }
                            // A launcher object is handed to LauncherModeParseUtil; without one
                            // the helper closes the launcher ad instead.
                            final JSONObject launcherJson = jsonObject.optJSONObject("launcher");
                            if (launcherJson != null) {
                                LauncherModeParseUtil.parseLauncherJson(lavasActivity, launcherJson);
                            } else {
                                LauncherModeParseUtil.closeLauncherAd(lavasActivity);
                            }
                        }

                        @Override
                        public void onManifestInfoFailed() {
                        }
                    });
                } else {
                    // Later manifest changes only refresh the manifest theme color; a failed read
                    // keeps the previous color.
                    view.getManifestInfo(new ManifestInfoCallback() {
                        @Override
                        public void onManifestInfoAvailable(ManifestInfo manifestInfo) {
                            themeColor.manifestThemeColor = manifestInfo.mThemeColor;
                            setLoadingColor(getThemeColor());
                            lavasActivity.setStatusBarColor(getThemeColor());
                        }

                        @Override
                        public void onManifestInfoFailed() {

                        }
                    });
                }
            }

            @Override
            public void onThemeColorChanged(WebView view, int color) {
                super.onThemeColorChanged(view, color);
                // The meta color outranks the manifest color in getThemeColor, so it shows even
                // when a manifest color is set.
                themeColor.metaThemeColor = color;
                setLoadingColor(getThemeColor());
                lavasActivity.setStatusBarColor(getThemeColor());
            }

            @Override
            public String onGetErrorContent(WebView webView, int errorCode, String description, String failingUrl) {
                // Error content is the bundled index.html with its placeholder replaced by the
                // failing URL.
                return AssetsUtil.loadAssetFileContent(lavasActivity.getApplicationContext(), "index.html").replace("__url_placeholder__", failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // When zeusEngineInstalled is false and the code is one of the four listed, the
                // same asset page is loaded as data, here without placeholder substitution.
                if (!lavasActivity.zeusEngineInstalled && (errorCode == -2 || errorCode == -6 || errorCode == -8 || errorCode == -1)) {
                    view.loadData(AssetsUtil.loadAssetFileContent(lavasActivity.getApplicationContext(), "index.html"),
                            "text/html; charset=UTF-8", null);
                }
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // A mailto start is handed to a mail app with ACTION_SENDTO; super is still
                // notified, then stopLoading cancels the load in this view.
                if (uri.getScheme().equals("mailto")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(lavasActivity, "应用跳转失败", Toast.LENGTH_SHORT).show();
                    }
                    super.onPageStarted(webView, url, favicon);
                    webView.stopLoading();
                } else {
                    super.onPageStarted(webView, url, favicon);
                    // Hiding the bar here means setPageLoading ignores progress until
                    // resetPageLoading shows it again.
                    setPageLoadingInvisible();
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                // Mailto loads were stopped in onPageStarted, so their finish is not reported to
                // the activity.
                if (!uri.getScheme().equals("mailto")) {
                    super.onPageFinished(webView, url);
                    lavasActivity.mainPageInitFinish();
                    setPageLoadingInvisible();

                    // A data: URL clears web history and the color stack together, keeping stack
                    // size aligned with history indexes and leaving nothing for back to return to.
                    if (url.startsWith("data:")) {
                        webView.clearHistory();
                        themeColorStack.clear();
                    }
                }
            }

            @Override
            public void onFirstScreenPaintFinished(WebView view, String currentUrl, int wiseLandingPageType,
                                                   int firstScreenHeight, int viewPortHeight, int firstScreenElementCnt
                    , int diffDomCompleteAndFirstPaintTime) {
                super.onFirstScreenPaintFinished(view, currentUrl, wiseLandingPageType, firstScreenHeight, viewPortHeight, firstScreenElementCnt,
                        diffDomCompleteAndFirstPaintTime);
                lavasActivity.mainPageInitFinish();
                setPageLoadingInvisible();
                // Clearing the flag right after the call runs the update check once per time the
                // flag is set, however many paints follow.
                if (shouldCheckUpdate) {
                    lavasActivity.checkUpdate();
                    shouldCheckUpdate = false;
                }
                lavasActivity.stopLoadingAnim();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                String urlHead = uri.getScheme();
                // True tells the view the URL was dealt with here and must not be loaded; only
                // URLs starting with http reach super, whose answer is returned.
                boolean handled = true;
                if (urlHead.equals("mailto")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(lavasActivity, "应用跳转失败", Toast.LENGTH_SHORT).show();
                    }
                    return handled;
                } else if (urlHead.equals("tel")) {
                    Intent intent = new Intent();
                    // ACTION_CALL places the call directly; if the system refuses it, for example
                    // without call permission, the exception is caught and a toast shown.
                    intent.setAction(Intent.ACTION_CALL);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(lavasActivity, "应用跳转失败", Toast.LENGTH_SHORT).show();
                    }
                    return handled;
                }
                // Checks run in order: the two payment schemes come before the general non-http
                // case, so a missing app brings an install dialog rather than a toast. Each branch
                // before the else leaves handled true.
                final Activity context = lavasActivity;
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                                .setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // The install button opens the download page with
                                        // ACTION_VIEW; the cancel button has no listener and only
                                        // closes the dialog.
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                } else if (url.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        new AlertDialog.Builder(context)
                                .setMessage("未检测到微信客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        Uri weixinUrl = Uri.parse("https://weixin.qq.com/");
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, weixinUrl));
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                } else if (!url.startsWith("http")) {
                    // Any other scheme is offered to the system; if no app takes it a toast is
                    // shown and the view stays on the current page.
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(lavasActivity, "应用跳转失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    handled = super.shouldOverrideUrlLoading(webView, url);
                }
                return handled;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // The fragment saves nothing itself; the download URL is opened with ACTION_VIEW
                // for another app to handle.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(lavasActivity, "应用跳转失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
        WebSettings settings = webView.getSettings();
        // The default user agent is passed through UAFormatUtil and written back before any page
        // loads.
        String ua = settings.getUserAgentString();
        ua = UAFormatUtil.format(ua);
        settings.setUserAgentString(ua);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setImagesEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        // Together these let page script open new windows, which arrive at onCreateWindow below.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // GBK is the fallback text encoding for pages that declare none.
        settings.setDefaultTextEncodingName("GBK");
        settings.setAllowFileAccessFromFileURLs(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 只有可调试的构建才允许远程调试网页
            WebView.setWebContentsDebuggingEnabled(
                    (lavasActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // The bar only advances while visible and never moves backward; see
                // setPageLoading.
                setPageLoading(newProgress);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean userGesture, final Message msg) {
                // The message and its obj go to the activity for a new fragment. Returning true
                // reports the window as being created; it completes once a WebView is set on the
                // transport and the message sent, as the msg branch of initWebView does.
                lavasActivity.createNewLavasFragment(msg, msg.obj);
                return true;
            }

        });
        content.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A URL from setUrl takes priority over a pending message; one must be set before
        // onCreateView, as this is the only place either is used.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            resetPageLoading();
        } else if (msg != null) {
            // The obj must be a WebViewTransport or the cast throws. The new view is attached and
            // the message sent to finish the opener's request, then both fields are cleared so it
            // is sent only once.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) obj;
            transport.setWebView(webView);
            msg.sendToTarget();
            resetPageLoading();
            msg = null;
            obj = null;
        }

    }

    /**
     * Pending new-window request stored by setMessage and cleared by initWebView once sent.
     */
    Message msg;
    Object obj;

    /**
     * Tries the page meta color, then the manifest color, then the activity's color, treating zero
     * as unset. Example: meta 0 and manifest 0xFF2196F3 returns 0xFF2196F3.
     */
    public int getThemeColor() {
        if (themeColor != null) {
            if (themeColor.metaThemeColor != 0) {
                return themeColor.metaThemeColor;
            } else if (themeColor.manifestThemeColor != 0) {
                return themeColor.manifestThemeColor;
            }
        }
        return lavasActivity.getThemeColor();
    }

    /**
     * Needed before the view is created, since initWebView reads url once; a non-empty url also
     * enables the full manifest setup.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Needed before the view is created for a new-window fragment; only used when no url is set.
     */
    public void setMessage(Message msg, Object obj) {
        this.msg = msg;
        this.obj = obj;
    }

    /**
     * Shows the bar at zero so the forward-only check in setPageLoading starts over for a new
     * load.
     */
    private void resetPageLoading() {
        pageLoading.setVisibility(View.VISIBLE);
        pageLoading.setProgress(0);
    }


    /**
     * Example: at 40, a report of 30 is ignored and 70 is applied; nothing changes while the bar
     * is hidden.
     */
    private void setPageLoading(int newProgress) {
        if (pageLoading.getVisibility() == View.VISIBLE && newProgress > pageLoading.getProgress()) {
            pageLoading.setProgress(newProgress);
        }
    }

    private void setPageLoadingInvisible() {
        if (pageLoading.getVisibility() == View.VISIBLE) {
            pageLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false only when all three channels exceed 200, a near-white color, and true
     * otherwise. Example: 0xFFF0F0F0 gives false; 0xFF3366CC gives true because red is 51.
     */
    private boolean isWhiteProgressBar(int theme_color) {
        int b = Color.blue(theme_color); //获取蓝色
        int g = Color.green(theme_color); //获取绿色
        int r = Color.red(theme_color); //获取红色
        if (b > 200 && g > 200 && r > 200) {
            return false;
        } else {
            return true;
        }
    }


    public void setLoadingColor(int color) {
        // A color that is not near-white gets a tinted background and the white progress drawable,
        // e.g. 0xFF3366CC becomes background 0xAA3366CC; near-white gets a transparent background
        // and the default drawable.
        if (isWhiteProgressBar(color)) {
            // lowers the alpha of the theme color for the bar background
            pageLoading.setBackgroundColor(color - 0x55000000);
            pageLoading.setProgressDrawable(lavasActivity.getResources().getDrawable(R.drawable.progress_horizontal_white));
        } else {
            pageLoading.setBackgroundColor(Color.TRANSPARENT);
            pageLoading.setProgressDrawable(lavasActivity.getResources().getDrawable(R.drawable.progress_horizontal));
        }
    }

    /**
     * Key forwarders return false once onDestroy has cleared the view, so the caller can handle
     * the key itself.
     */
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return webView != null && webView.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * The web view sees the event first; only when it does not consume it is a completed back
     * press (tracked and not canceled) turned into history navigation.
     */
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        if (webView != null) {
            if (webView.onKeyUp(keyCode, event)) {
                return true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled()) {
                    // With no history left this returns false so the caller can handle back.
                    if (webView != null && webView.canGoBack()) {
                        // The previous page's colors are restored before goBack, popping exactly
                        // one entry for one step back; an empty stack leaves the colors unchanged.
                        if (!themeColorStack.isEmpty()) {
                            themeColor = themeColorStack.pop();
                            setLoadingColor(getThemeColor());
                            lavasActivity.setStatusBarColor(getThemeColor());
                        }
                        webView.goBack();
                    } else {
                        return false;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return webView != null && webView.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Forwarded to the web view before super, and skipped once onDestroy has cleared it.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The view is detached and stopped before destroy; an exception from destroy is only
        // printed, so super.onDestroy still runs. Nulling the field turns the key and lifecycle
        // forwarders into no-ops.
        if (webView != null) {
            content.removeAllViews();
            webView.stopLoading();
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView = null;
        }
        super.onDestroy();
    }
}
