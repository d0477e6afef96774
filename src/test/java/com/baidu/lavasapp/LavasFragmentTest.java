/*
 * Tests LavasFragment pages against the stub server. Covered are load progress and theme colour
 * under back navigation, storing the site manifest, and routing non-http links to other apps.
 * Further tests cover new windows as stacked fragments, back through page history, and the offline
 * page. The theme colour is read from the status bar view's background.
 */
package com.baidu.lavasapp;

import static com.baidu.lavasapp.AppRun.SECOND;
import static com.baidu.lavasapp.AppRun.color;
import static com.baidu.lavasapp.AppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.baidu.lavasapp.util.AssetsUtil;
import com.baidu.webkit.sdk.WebView;
import com.baidu.webkit.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LavasFragmentTest {

    private static final int BLUE = 0xff1565c0; // index.html's theme-color meta
    private static final int RED = 0xffc62828; // second.html's manifest theme colour

    @Test
    public void pageLoadShowsProgressAndThemeColourThatBackRestores() throws Exception {
        final LavasActivity activity = AppRun.startAndSettle();
        // executePendingTransactions commits the new fragment at once, so it is on top of
        // fragmentStack when peeked.
        activity.createNewLavasFragment(SECOND);
        activity.getFragmentManager().executePendingTransactions();
        final LavasFragment page = activity.fragmentStack.peek();
        // The loading bar shows while the page loads and is gone once its theme colour has
        // applied.
        assertEquals(View.VISIBLE, page.pageLoading.getVisibility());
        idleUntil(() -> color(activity.statusBarView) == RED);
        assertEquals(View.GONE, page.pageLoading.getVisibility());
        // 0xffc62828 - 0x55000000 = 0xaac62828, the same colour at alpha 0xaa.
        assertEquals(RED - 0x55000000, color(page.pageLoading)); // white bar on a dark colour
        // The default of true is passed so that only a stored false makes this pass.
        assertFalse(AppRun.prefs("launcher_config").getBoolean("display", true)); // no launcher block

        page.webView.loadUrl(AppRun.INDEX);
        idleUntil(() -> color(activity.statusBarView) == BLUE);
        page.webView.loadUrl(SECOND); // no meta: its manifest colour shows, not the earlier meta's
        idleUntil(() -> color(activity.statusBarView) == RED);
        // Back walks the page history, and the status bar follows each page: BLUE for INDEX, then
        // RED for the first SECOND load.
        AppRun.pressBack(activity);
        assertEquals(BLUE, color(activity.statusBarView));
        AppRun.pressBack(activity);
        assertEquals(RED, color(activity.statusBarView));
    }

    @Test
    public void siteManifestIsStoredAndShapesLaterSplash() throws Exception {
        // As in the ad test, Wi-Fi is reported before the first start, and the test waits until
        // the launcher image is recorded.
        AppRun.wifi();
        AppRun.start();
        idleUntil(() -> AppRun.prefs("launcher_config").contains("imageName"));
        assertEquals("Stub Site", AppRun.prefs("config").getString("AppNme", null));
        assertEquals(0xff2e7d32, AppRun.prefs("config").getInt("theme_color", 0));
        assertEquals(3, AppRun.prefs("config").getInt("display", 0));
        assertEquals("topbanner", AppRun.prefs("launcher_config").getString("mode", null));
        assertEquals(4f, AppRun.prefs("launcher_config").getFloat("ratio", 0), 0);
        assertEquals(SECOND, AppRun.prefs("launcher_config").getString("link", null));
        assertTrue(AppRun.file(AppRun.prefs("launcher_config").getString("imageName", null)).isFile());
        // The main icon is waited for on its own and must match the site's 256 px icon byte for
        // byte.
        idleUntil(() -> Arrays.equals(AppRun.site("icon-256.png"), AppRun.bytes(AppRun.file("main_icon.png"))));

        // A later create shapes the splash from the stored manifest: its name, a dark background
        // and white text.
        LavasActivity later = AppRun.create().get();
        assertEquals("Stub Site", later.mTvAppNme.getText().toString());
        assertEquals(0xff263238, color(later.loadingLayout));
        assertEquals(0xffffffff, later.mTvAppNme.getCurrentTextColor()); // white on dark
    }

    @Test
    public void nonHttpLinksLeaveTheAppByIntentAndHttpStays() throws Exception {
        LavasActivity activity = AppRun.startAndSettle();
        WebView web = activity.fragmentStack.peek().webView;
        WebViewClient client = web.getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // Each non-http scheme is claimed (true) and handed to another app by intent: mailto as
        // SENDTO, tel as CALL, and app schemes by their URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Intent.ACTION_CALL, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadow.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        // An http URL stays in the web view and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(web, SECOND));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void missingPaymentAppOffersInstallAndOtherMissingAppToasts() throws Exception {
        LavasActivity activity = AppRun.startAndSettle();
        WebView web = activity.fragmentStack.peek().webView;
        // checkActivities(true) makes starting an activity that nothing resolves throw, as on a
        // device without those apps.
        shadowOf(activity.getApplication()).checkActivities(true);

        web.getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startapp");
        // A missing payment app brings up a dialog asking the user to install it.
        assertEquals("未检测到支付宝客户端，请安装后重试。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        web.getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        assertEquals("未检测到微信客户端，请安装后重试。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        web.getWebViewClient().shouldOverrideUrlLoading(web, "myapp://open");
        // Any other scheme with no app to open it gets a toast.
        assertEquals("应用跳转失败", ShadowToast.getTextOfLatestToast());

        // no mail, phone or viewer app either: the same toast each time, no crash
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@example.com"));
        web.loadUrl("mailto:a@example.com");
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
        web.loadUrl("http://localhost:18080/apk/com.baidu.lavasapp-v1.1.apk");
        // Five toasts in all: myapp, mailto claimed, mailto loaded, tel, and the APK link.
        idleUntil(() -> ShadowToast.shownToastCount() == 5);
        assertEquals("应用跳转失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileLinkOpensByActionView() throws Exception {
        final LavasActivity activity = AppRun.startAndSettle();
        String apk = "http://localhost:18080/apk/com.baidu.lavasapp-v1.1.apk";
        // A link to a file, here an APK, goes to another app by ACTION_VIEW with its URL instead
        // of being shown in the page.
        activity.fragmentStack.peek().webView.loadUrl(apk);
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(apk, intent.getDataString());
    }

    @Test
    public void newWindowStacksAFragmentThatBackCloses() throws Exception {
        final LavasActivity activity = AppRun.startAndSettle();
        LavasFragment opener = activity.fragmentStack.peek();
        final WebView.WebViewTransport transport = new WebView.WebViewTransport();
        // The message's handler plays the opener's part by loading SECOND into the web view the
        // app put in the transport.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper(), m -> {
            transport.getWebView().loadUrl(SECOND);
            return true;
        }), 0, transport);
        // true means the app took the request and created the window.
        assertTrue(opener.webView.getWebChromeClient().onCreateWindow(opener.webView, false, true, msg));
        idleUntil(() -> color(activity.statusBarView) == RED);
        assertEquals(2, activity.fragmentStack.size());

        // back on a page without history: Activity.onBackPressed pops the back stack on a phone
        // (Robolectric's shadow of it only finishes), so the test pops it as the platform does
        activity.getFragmentManager().popBackStackImmediate();
        // Popping the new fragment brings back the opener's BLUE colour.
        assertEquals(1, activity.fragmentStack.size());
        assertEquals(BLUE, color(activity.statusBarView));
        activity.getFragmentManager().popBackStackImmediate();
        // Popping the last fragment finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInPageHistoryFirst() throws Exception {
        final LavasActivity activity = AppRun.startAndSettle();
        final LavasFragment page = activity.fragmentStack.peek();
        page.webView.loadUrl(SECOND);
        idleUntil(() -> SECOND.equals(page.webView.getUrl()));
        AppRun.pressBack(activity);
        // Back moves within the page's history, and the activity stays open.
        assertEquals(AppRun.INDEX, page.webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachablePageShowsOfflinePageWithItsUrl() throws Exception {
        LavasActivity activity = AppRun.startAndSettle();
        final WebView web = activity.fragmentStack.peek().webView;
        web.loadUrl("http://localhost:1/x");
        // The failed URL stays as the web view's URL.
        idleUntil(() -> "http://localhost:1/x".equals(web.getUrl()));
        // The offline page shows that URL where its placeholder was.
        assertEquals(AssetsUtil.loadAssetFileContent(activity, "index.html")
                .replace("__url_placeholder__", "http://localhost:1/x"), web.getContent());
    }
}
