/*
 * Tests LavasActivity's splash and start-up against the stub server. Covered are the splash name
 * and colours from the bundled manifest, the engine download and its failure, and the saved
 * launcher ad with its countdown and link. Further tests cover launcher settings for orientation
 * and ad length, the sub icon, and the user agent. Several tests start the app twice, so the
 * second start sees what the first stored in preferences and files.
 */
package com.baidu.lavasapp;

import static com.baidu.lavasapp.AppRun.color;
import static com.baidu.lavasapp.AppRun.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.baidu.lavasapp.util.AssetsUtil;
import com.baidu.lavasapp.util.UAFormatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LavasActivityTest {

    @Test
    public void startShowsSplashThenStartUrlInAFragmentAndStatusBar() throws Exception {
        // create runs only onCreate, so these checks see the splash before any page loads.
        ActivityController<LavasActivity> app = AppRun.create();
        final LavasActivity activity = app.get();
        assertEquals("Stub App", activity.mTvAppNme.getText().toString());
        assertEquals(Color.BLACK, activity.mTvAppNme.getCurrentTextColor()); // black on light
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        AppRun.show(app);
        idleUntil(() -> AppRun.splashGone(activity));
        LavasFragment page = activity.fragmentStack.peek();
        // The top fragment holds the start URL, and its web view has really loaded it.
        assertEquals(AppRun.INDEX, page.url);
        assertEquals(AppRun.INDEX, page.webView.getUrl());
        assertNotNull(activity.statusBarView); // standalone
        int statusBarColor = color(activity.statusBarView);
        // The timing of the page's own colour is not pinned, so either the activity's or the
        // page's theme colour is accepted.
        assertTrue(statusBarColor == activity.getThemeColor() || statusBarColor == page.getThemeColor());
    }

    @Test
    public void firstOpenAppliesBundledManifestAndLaterStartsShowStoredIcon() throws Exception {
        ActivityController<LavasActivity> app = AppRun.create();
        final LavasActivity activity = app.get();
        // Three-digit colours expand by doubling each digit and adding full alpha: 3, 6 and c
        // become 33, 66 and cc, giving 0xff3366cc, and "#eee" gives 0xffeeeeee.
        assertEquals(0xff3366cc, AppRun.prefs("config").getInt("theme_color", 0)); // "#36c" widened
        assertEquals(0xffeeeeee, color(activity.loadingLayout)); // "#eee"
        AppRun.show(app);
        idleUntil(() -> activity.mMainIcon.getVisibility() == View.VISIBLE);
        assertEquals(192, ((BitmapDrawable) activity.mMainIcon.getDrawable()).getBitmap().getWidth()); // nearest 192

        // A second start must show the icon the first one stored, with no waiting.
        LavasActivity later = AppRun.start();
        assertEquals(View.VISIBLE, later.mMainIcon.getVisibility());
        assertTrue(((BitmapDrawable) later.mMainIcon.getDrawable()).getBitmap().getWidth() >= 192);
    }

    @Test
    public void engineDownloadRunsLoadingDotsAndInstalls() throws Exception {
        final LavasActivity activity = AppRun.start();
        // The engine flag and tips are checked once the first page fragment exists.
        idleUntil(() -> !activity.fragmentStack.isEmpty());
        assertTrue(activity.zeusEngineInstalled);
        assertEquals(View.VISIBLE, activity.zeusDownloadingTip.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_loading_two_mainaty).getVisibility());
        // The package is saved under the name ZeusEngineDownloader builds for sdkVersion 1.0.0.
        assertTrue(AppRun.file("zeus-1.0.0.pkg").length() > 0);
    }

    @Test
    public void failedEngineDownloadShowsTipAndNetworkErrorsLoadOfflinePage() throws Exception {
        String server = System.getProperty("lavas.server");
        // Pointing the engine server at port 1 makes the download fail; the finally block restores
        // the property so later tests reach the stub server again.
        System.setProperty("lavas.server", "http://localhost:1");
        final LavasActivity activity;
        try {
            activity = AppRun.start();
            idleUntil(() -> !activity.fragmentStack.isEmpty());
        } finally {
            System.setProperty("lavas.server", server);
        }
        assertEquals(false, activity.zeusEngineInstalled);
        // The download tip switches to the failure text.
        assertEquals("加载失败", activity.zeusDownloadingTip.getText().toString());

        final LavasFragment page = activity.fragmentStack.peek();
        page.webView.loadUrl("http://localhost:1/");
        // A failed load replaces the page with the bundled offline page, loaded as a data: URL.
        idleUntil(() -> page.webView.getUrl() != null && page.webView.getUrl().startsWith("data:"));
        assertEquals(AssetsUtil.loadAssetFileContent(activity, "index.html"), page.webView.getContent());
    }

    @Test
    public void laterStartShowsSavedAdWithCountdownAndTapOpensItsLink() throws Exception {
        // Wi-Fi is reported before the first start, and imageName appearing in launcher_config
        // marks that the ad has been saved.
        AppRun.wifi();
        AppRun.start();
        idleUntil(() -> AppRun.prefs("launcher_config").contains("imageName"));

        final LavasActivity later = AppRun.start();
        final TextView skip = (TextView) later.findViewById(R.id.tv_skip_mainaty);
        idleUntil(() -> skip.getVisibility() == View.VISIBLE);
        // The countdown shows a number from 1 to 3 before the skip label, depending on how far it
        // has run.
        assertTrue(skip.getText().toString().matches("[123] 跳过"));
        View banner = later.findViewById(R.id.iv_topbanner_mainaty);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Tapping the banner ends the splash and opens the ad's link as the top page.
        banner.performClick();
        idleUntil(() -> AppRun.splashGone(later));
        assertEquals(AppRun.SECOND, later.fragmentStack.peek().url);

        View videoBanner = later.findViewById(R.id.rlvv_topbanner_mainaty); // 3:1, height from the width given
        // With an exact width of 300 and a 3:1 ratio, the height comes out as 300 * 1 / 3 = 100.
        videoBanner.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(100, videoBanner.getMeasuredHeight());
    }

    @Test
    public void launcherSettingsSetOrientationAndClampAdDuration() throws Exception {
        Files.write(AppRun.file("ad.png").toPath(), AppRun.site("ad.png"));
        // Writes the ad image and the launcher settings as an earlier start would have stored
        // them.
        AppRun.prefs("launcher_config").edit().putString("orientation", "horizontal").putString("src", "ad")
                .putString("mode", "fullscreen").putString("type", "image/png").putString("imageName", "ad.png")
                .putInt("duration", 30).commit();
        ActivityController<LavasActivity> app = AppRun.create();
        final LavasActivity activity = app.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.mainPageInitFinish(); // as the first page does once loaded
        // A stored duration of 30 s is shown as 10, the upper limit.
        assertEquals("10 跳过", ((TextView) activity.findViewById(R.id.tv_skip_mainaty)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fullscreen_mainaty).getVisibility());
        AppRun.show(app);
        idleUntil(() -> AppRun.splashGone(activity)); // the countdown's end

        // A duration of 0 falls back to a 5 s countdown.
        AppRun.prefs("launcher_config").edit().putInt("duration", 0).commit();
        final LavasActivity later = AppRun.create().get();
        later.mainPageInitFinish();
        TextView skip = (TextView) later.findViewById(R.id.tv_skip_mainaty);
        assertEquals("5 跳过", skip.getText().toString());
        // One second on the looper clock takes the countdown from 5 to 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4 跳过", skip.getText().toString());
        // The skip label ends the splash at once.
        skip.performClick();
        idleUntil(() -> AppRun.splashGone(later));
    }

    @Test
    public void subIconShowsOnSplashAndTapOpensItsPageOnceReadyOrAtOnce() throws Exception {
        ActivityController<LavasActivity> app = AppRun.create();
        final LavasActivity activity = app.get();
        final View subIcon = activity.findViewById(R.id.sub_icon_mainaty);
        subIcon.performClick(); // before the engine is ready
        AppRun.show(app);
        // The early tap is kept, and its page opens as a second fragment once the engine is ready;
        // the sub icon's image is also saved as sub_icon.png.
        idleUntil(() -> activity.fragmentStack.size() == 2 && subIcon.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.sub_icon_intent), activity.fragmentStack.peek().url);
        assertArrayEquals(AppRun.site("sub_icon.png"), AppRun.bytes(AppRun.file("sub_icon.png")));

        final LavasActivity later = AppRun.startAndSettle();
        later.findViewById(R.id.sub_icon_mainaty).performClick();
        // On a settled app the tap opens the page at once, without any idling.
        assertEquals(2, later.fragmentStack.size());
    }

    @Test
    public void userAgentCarriesLavasVersionBeforeFirstParenthesis() throws Exception {
        final LavasActivity activity = AppRun.start();
        idleUntil(() -> !activity.fragmentStack.isEmpty());
        String ua = activity.fragmentStack.peek().webView.getSettings().getUserAgentString();
        assertTrue(ua, ua.substring(0, ua.indexOf(')')).endsWith("; Lavas 1.0"));

        // format inserts "; Lavas 1.0" at the end of the first parentheses, does not double a
        // semicolon already there, and leaves a string without parentheses unchanged.
        assertEquals("A (Linux; Lavas 1.0) B", UAFormatUtil.format("A (Linux;) B"));
        assertEquals("A (Linux; Lavas 1.0) B", UAFormatUtil.format("A (Linux) B"));
        assertEquals("A B", UAFormatUtil.format("A B"));
    }
}
