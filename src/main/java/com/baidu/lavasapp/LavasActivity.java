/*
 * Shows a splash screen, starts a web engine SDK, and then hosts web pages as a stack of
 * LavasFragment instances in the content frame. onCreate builds the splash from values saved in
 * the "config" preferences (icon, name, colors) and calls ZeusSDK.initSDKEnvironment; when init
 * succeeds, the root fragment is pushed on the main thread. A fragment then calls
 * mainPageInitFinish, which either shows a launch ad with a skip countdown or fades the splash out
 * at once. fragmentStack is kept in step with the FragmentManager back stack, so key events reach
 * the top fragment and the status bar takes that fragment's theme color. checkUpdate opens an
 * in-window update dialog that downloads an APK, shows progress in a notification and launches the
 * installer.
 */
package com.baidu.lavasapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baidu.android.common.util.CommonParam;
import com.baidu.lavasapp.customview.BackPressRelativeLayout;
import com.baidu.lavasapp.customview.RatioImageView;
import com.baidu.lavasapp.customview.RatioRelativeLayout;
import com.baidu.lavasapp.util.AssetsUtil;
import com.baidu.lavasapp.util.BitmapDownloader;
import com.baidu.lavasapp.util.CheckUpdateUtil;
import com.baidu.lavasapp.util.LauncherModeParseUtil;
import com.baidu.lavasapp.util.Md5Util;
import com.baidu.lavasapp.util.StatusBarUtil;
import com.baidu.lavasapp.zeus.ZeusEngineDownloader;
import com.baidu.webkit.sdk.ZeusSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.client.utils.URIUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LavasActivity extends Activity {

    static String TAG = "LavasActivity";
    /**
     * Marks a value as not configured; URL resources and ad links equal to it are ignored wherever
     * they are checked.
     */
    static String ABOUT_BLANK = "about:blank";
    /**
     * Preference key holding the URL that the cached sub_icon.png was downloaded from, so
     * initSubIcon can tell whether the cached file is still current.
     */
    static String SUB_ICON_URL = "sub_icon_url";
    /**
     * Display-mode values saved under the "display" preference. getDisplayMode falls back to
     * STANDALONE, and only STANDALONE drops the fullscreen flag and adds the status bar view when
     * the splash fades.
     */
    static int STANDALONE = 3;
    static int FULLSCREEN = 4;

    RelativeLayout loadingLayout;
    ImageView mMainIcon;
    RelativeLayout root;

    // Zeus内核是否安装成功，true为成功，false为失败
    boolean zeusEngineInstalled = true;
    TextView zeusDownloadingTip;
    TextView mTvAppNme;
    FrameLayout content;
    /**
     * Each transaction that adds to the back stack also pushes here, and the back-stack listener
     * pops entries until this size equals the entry count, so peek() gives the visible fragment.
     */
    Stack<LavasFragment> fragmentStack = new Stack<>(); // 维护LavasFragment栈
    Context mContext;
    /**
     * Opened in initView, so every config getter and setter below needs initView to have run
     * first.
     */
    SharedPreferences mSharedPreferences;
    /**
     * Stays null until initStatusBar runs; setStatusBarColor checks for that.
     */
    TextView statusBarView;// 状态栏

    private WindowManager mWindowManager;
    private View mUpdateView;
    private View mBgView;
    /**
     * True once the root fragment is committed with no sub icon link waiting; after that a sub
     * icon tap opens its page at once instead of storing the link.
     */
    private boolean mInitFinish = false;
    private boolean mLoadingAnimHasStarted = false;
    private ImageView mSubIcon;
    /**
     * Link from a sub icon tap made before engine init finished; the init callback opens it right
     * after the root fragment.
     */
    private String mSubIconIntentUrl;
    /**
     * Makes the sub icon act only on its first tap.
     */
    private boolean mSubIconHasBeenClicked = false;
    private TextView mTvLoadingOne;
    private TextView mTvLoadingTwo;
    private TextView mTvLoadingThree;
    private CountDownTimer mSkipContDownTimer;
    /**
     * Seconds left on the launch ad countdown, kept between 1 and 10 when set and lowered on each
     * tick.
     */
    private int mAdDuration;
    private TextView mTvSkipAd;
    /**
     * mainPageInitFinish acts once only, even when more than one page reports that it has loaded.
     */
    private boolean mFirstMainPageHasInitFinish = false;
    /**
     * Lets an ad open its link once only, even though a touch listener fires for every touch
     * event.
     */
    private boolean mHasTouchAdView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_lavas);
        // Translucent status and navigation bars let content draw behind the system bars; the
        // status bar color is painted later by statusBarView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // The layout shrinks when the soft keyboard opens, so focused page inputs stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Views are looked up before the SDK starts, because the SDK callbacks touch
        // zeusDownloadingTip and the loading dots.
        initView();
        initWebkit();
    }


    private void initView() {
        // The splash starts fullscreen; setLoadingLayoutInvisible clears this flag again only in
        // standalone mode.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 屏幕方向
        SharedPreferences spLauncher = getSharedPreferences(LauncherModeParseUtil.SP_LAUNCHER_CONFIG,
                Context.MODE_PRIVATE);
        // Empty or "vertical" locks portrait, "horizontal" locks landscape, and any other value
        // leaves orientation as it is. The lock is released when the splash fades.
        String orientation = spLauncher.getString("orientation", "vertical");
        if (TextUtils.isEmpty(orientation) || orientation.equals("vertical")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation.equals("horizontal")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        root = (RelativeLayout) findViewById(R.id.root);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        mMainIcon = (ImageView) findViewById(R.id.iv_icon);
        zeusDownloadingTip = (TextView) findViewById(R.id.tv_zeus_download);

        mTvAppNme = (TextView) findViewById(R.id.tv_name);

        content = (FrameLayout) findViewById(R.id.content);

        mSubIcon = (ImageView) findViewById(R.id.sub_icon_mainaty);
        mTvLoadingOne = (TextView) findViewById(R.id.tv_loading_one_mainaty);
        mTvLoadingTwo = (TextView) findViewById(R.id.tv_loading_two_mainaty);
        mTvLoadingThree = (TextView) findViewById(R.id.tv_loading_three_mainaty);
        mLlLoadingTip = (LinearLayout) findViewById(R.id.ll_loadingtip);

        // Holds every loading-dot animator so stopLoadingAnim can cancel them.
        mLoadingAnims = new ArrayList<>();


        mSharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // After the first launch, the icon comes from the cached main_icon.png. On the first
        // launch checkManifestJson saves the manifest settings and starts the icon download; the
        // icon view is shown here only when it returns false, because otherwise the download
        // callback shows it. first_open is then cleared so the manifest is read once.
        if (!getFirstOpen()) {
            Drawable iconDrawable = getMainIcon();
            if (iconDrawable != null) {
                mMainIcon.setImageDrawable(iconDrawable);
            }
            mMainIcon.setVisibility(View.VISIBLE);
        } else {
            if (!checkManifestJson()) {
                mMainIcon.setVisibility(View.VISIBLE);
            }
            setFirstOpen(false);
        }

        // Colors and the name are read after checkManifestJson, so even the first launch uses the
        // values it just saved.
        loadingLayout.setBackgroundColor(getBackgroundColor());
        // One text color, picked from the background's brightness, is shared by the name, the
        // download tip and the three loading dots.
        int nameColor = getNameColor();
        mTvAppNme.setText(getAppNme());
        mTvAppNme.setTextColor(nameColor);
        zeusDownloadingTip.setTextColor(nameColor);
        mTvLoadingOne.setTextColor(nameColor);
        mTvLoadingTwo.setTextColor(nameColor);
        mTvLoadingThree.setTextColor(nameColor);

        initSubIcon();
    }


    /**
     * Shows the launch ad described by the launcher config. Returns true only when an ad view was
     * filled and the countdown started; on false, mainPageInitFinish fades the splash at once. A
     * "display" value of false turns ads off.
     */
    private boolean initLauncherAd() {
        boolean ret = false;
        SharedPreferences spLauncher = getSharedPreferences(LauncherModeParseUtil.SP_LAUNCHER_CONFIG,
                Context.MODE_PRIVATE);
        boolean display = spLauncher.getBoolean("display", true);
        if (!display) {
            return ret;
        }
        String url = spLauncher.getString("src", "");
        String adLink = spLauncher.getString("link", "");
        // An empty src means there is no ad. With a src set, the sub icon and loading dots are
        // hidden even if a later check fails and no ad is shown.
        if (!TextUtils.isEmpty(url)) {
            if (mSubIcon != null) {
                mSubIcon.setVisibility(View.GONE);
            }
            if (mLlLoadingTip != null) {
                mLlLoadingTip.setVisibility(View.GONE);
            }
            String mode = spLauncher.getString("mode", "");
            String type = spLauncher.getString("type", "");
            // Both mode and type are required: the type prefix ("image" or "video") picks the
            // media, and the mode ("topbanner", "bottombanner" or "fullscreen") picks the slot.
            // Any other mode ending in "banner" finds no view.
            if (!TextUtils.isEmpty(mode) && !TextUtils.isEmpty(type)) {
                if (type.startsWith("image")) {
                    String imageName = spLauncher.getString("imageName", "");
                    if (!TextUtils.isEmpty(imageName)) {
                        // Image ads are read from the app's files directory under imageName, while
                        // video ads use videoPath as a full path.
                        String finalPath = this.getFilesDir().getAbsolutePath() + "/" + imageName;
                        File file = new File(finalPath);
                        if (file.exists()) {
                            Bitmap imgBitmap = BitmapFactory.decodeFile(finalPath);
                            if (mode.endsWith("banner")) {
                                RatioImageView rIv = null;
                                if (mode.equals("topbanner")) {
                                    rIv = (RatioImageView) findViewById(R.id.iv_topbanner_mainaty);
                                } else if (mode.equals("bottombanner")) {
                                    rIv = (RatioImageView) findViewById(R.id.iv_bottombanner_mainaty);
                                }
                                if (rIv != null) {
                                    // A ratio of 0, which is also the default when none is saved,
                                    // keeps the view's own ratio.
                                    float ratio = spLauncher.getFloat("ratio", 0);
                                    if (ratio != 0) {
                                        rIv.setWidthRatio(ratio);
                                    }
                                    rIv.setVisibility(View.VISIBLE);
                                    rIv.setImageBitmap(imgBitmap);
                                    setViewClickToLink(rIv, adLink);
                                    ret = true;
                                    checkAdDuration(spLauncher);
                                }
                            } else if (mode.equals("fullscreen")) {
                                ImageView imgView = (ImageView) findViewById(R.id.iv_fullscreen_mainaty);
                                // Fullscreen ads hide the icon and name with INVISIBLE, so they
                                // still keep their layout space under the ad.
                                mMainIcon.setVisibility(View.INVISIBLE);
                                mTvAppNme.setVisibility(View.INVISIBLE);
                                imgView.setVisibility(View.VISIBLE);
                                imgView.setImageBitmap(imgBitmap);
                                setViewClickToLink(imgView, adLink);
                                ret = true;
                                checkAdDuration(spLauncher);
                            }
                        }
                    }
                } else if (type.startsWith("video")) {
                    String videoPath = spLauncher.getString("videoPath", "");
                    if (!TextUtils.isEmpty(videoPath)) {
                        final File file = new File(videoPath);
                        if (file.exists()) {
                            VideoView vv = null;
                            if (mode.endsWith("banner")) {
                                RatioRelativeLayout rrl = null;
                                if (mode.equals("topbanner")) {
                                    vv = (VideoView) findViewById(R.id.vv_topbanner_mainaty);
                                    rrl = (RatioRelativeLayout) findViewById(R.id.rlvv_topbanner_mainaty);
                                } else if (mode.equals("bottombanner")) {
                                    vv = (VideoView) findViewById(R.id.vv_bottombanner_mainaty);
                                    rrl = (RatioRelativeLayout) findViewById(R.id.rlvv_bottombanner_mainaty);
                                }
                                if (rrl != null) {
                                    float ratio = spLauncher.getFloat("ratio", 0);
                                    if (ratio != 0) {
                                        rrl.setWidthRatio(ratio);
                                    }
                                    rrl.setVisibility(View.VISIBLE);
                                }
                            } else if (mode.equals("fullscreen")) {
                                vv = (VideoView) findViewById(R.id.vv_fullscreen_mainaty);
                                mMainIcon.setVisibility(View.INVISIBLE);
                                mTvAppNme.setVisibility(View.INVISIBLE);
                                vv.setVisibility(View.VISIBLE);
                            }
                            if (vv != null) {
                                // Kept so setLoadingLayoutInvisible can stop playback and hide the
                                // video when the splash goes away.
                                mAdVideoView = vv;
                                vv.setVisibility(View.VISIBLE);
                                vv.setVideoPath(videoPath);
                                setViewClickToLink(vv, adLink);
                                // When the clip ends it is restarted and set to loop, so the ad
                                // keeps playing until the countdown ends or the user skips or taps
                                // it.
                                vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mPlayer) {
                                        mPlayer.start();
                                        mPlayer.setLooping(true);
                                    }
                                });
                                vv.start();
                                ret = true;
                                checkAdDuration(spLauncher);
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }


    private void checkAdDuration(SharedPreferences sharedPreferences) {
        // Missing durations become 5 seconds, values below 1 also become 5, and values above 10
        // become 10; for example 0 gives 5, 15 gives 10 and 7 stays 7.
        mAdDuration = sharedPreferences.getInt("duration", 5);
        mAdDuration = mAdDuration >= 1 ? mAdDuration : 5;
        mAdDuration = mAdDuration > 10 ? 10 : mAdDuration;
        mTvSkipAd = (TextView) findViewById(R.id.tv_skip_mainaty);
        mTvSkipAd.setText(mAdDuration + " 跳过");
        mTvSkipAd.setVisibility(View.VISIBLE);
        // The extra 100 ms keeps millisUntilFinished / 1000 at the full count on the first tick;
        // for a 5-second ad that is 5100 / 1000 = 5, not 4 from a value just under 5000.
        mSkipContDownTimer = new CountDownTimer(mAdDuration * 1000 + 100, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mAdDuration = (int) (millisUntilFinished / 1000);
                mTvSkipAd.setText(mAdDuration + " 跳过");
            }

            @Override
            public void onFinish() {
                // When the countdown runs out, the splash fades even if the user never touched the
                // ad.
                setLoadingLayoutInvisible();
            }
        };
        mSkipContDownTimer.start();
        // Skipping fades the splash and cancels the timer, so onFinish does not start a second
        // fade.
        mTvSkipAd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoadingLayoutInvisible();
                mSkipContDownTimer.cancel();
            }
        });
    }

    private void setViewClickToLink(View v, final String adLink) {
        // A listener is attached only for a non-empty link that starts with "http" and is not
        // ABOUT_BLANK; otherwise the ad cannot be tapped.
        if (v != null && !TextUtils.isEmpty(adLink) && adLink.startsWith("http")
                && !adLink.equals(ABOUT_BLANK)) {
            // A VideoView gets a touch listener that returns true and so consumes every touch; the
            // first touch event of any kind opens the link. Other views use an ordinary click.
            if (v instanceof VideoView) {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        clickAd(adLink);
                        return true;
                    }
                });
            } else {
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickAd(adLink);
                    }
                });
            }
        }
    }


    private void clickAd(String adLink) {
        // Opens the ad link in a new fragment above the main page, stops the countdown and fades
        // the splash; the flag turns every later touch into a no-op.
        if (!mHasTouchAdView) {
            createNewLavasFragment(adLink);
            mSkipContDownTimer.cancel();
            setLoadingLayoutInvisible();
            mHasTouchAdView = true;
        }
    }


    private void initSubIcon() {
        // The sub icon needs an "http" URL in resources that is not ABOUT_BLANK; otherwise it is
        // left as the layout has it and gets no listener.
        String subIconUrl = getString(R.string.sub_icon_url);
        if (!subIconUrl.equals(ABOUT_BLANK) && !TextUtils.isEmpty(subIconUrl)
                && subIconUrl.startsWith("http")) {
            // The cached sub_icon.png is reused only when the saved URL matches the current
            // resource. Otherwise it is downloaded again, which overwrites the file and saves the
            // new URL on success.
            if (subIconUrl.equals(mSharedPreferences.getString(SUB_ICON_URL, ""))) {
                BitmapDrawable subIconDrawable = getSubIcon();
                if (subIconDrawable != null) {
                    mSubIcon.setImageDrawable(subIconDrawable);
                    mSubIcon.setVisibility(View.VISIBLE);
                } else {
                    setSubIcon(subIconUrl);
                }
            } else {
                setSubIcon(subIconUrl);
            }
            // The tap target is a separate resource and must pass the same "http" and ABOUT_BLANK
            // checks as the ad links.
            final String adLink = getString(R.string.sub_icon_intent);
            if (!TextUtils.isEmpty(adLink) && adLink.startsWith("http")
                    && !adLink.equals(ABOUT_BLANK)) {
                mSubIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mSubIconHasBeenClicked) {
                            mSubIconHasBeenClicked = true;
                            Toast.makeText(mContext, "等待跳转...", Toast.LENGTH_SHORT).show();
                            // Before init finishes, the link is only stored; the init callback
                            // opens it after the root fragment is on the back stack, so the linked
                            // page sits above the main page.
                            if (mInitFinish) {
                                createNewLavasFragment(adLink);
                            } else {
                                mSubIconIntentUrl = adLink;
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Checks at most once per 24 hours (86,400,000 ms). The time is saved before the request is
     * made, so a failed check also waits a full day. The stored time defaults to 0, so the first
     * call always checks.
     */
    public void checkUpdate() {
        long current = System.currentTimeMillis();
        long last = this.getLastUpdateTime();
        if ((current - last) > 24 * 60 * 60 * 1000) {
            this.setLastUpdateTime(current);
            final CheckUpdateUtil checkUpdateUtil = new CheckUpdateUtil(this);
            checkUpdateUtil.checkUpdate(
                    new CheckUpdateUtil.OnHaveNewVersionCallBack() {
                        @Override
                        public void onNewVersion(String url, final String versionName, final String md5,
                                                 final ArrayList<String> updateContents) {
                            Uri uri = Uri.parse(url);
                            // The dialog is shown only when the download URL's host equals this
                            // fixed host; updates from any other host are ignored.
                            if (uri.getHost().equals("static.example")) {
                                // A fixed notification id, so the progress, finished and failed
                                // states all replace one notification.
                                LavasActivity.this.showUpdateDialog(md5, url, versionName, 1996, updateContents, checkUpdateUtil);
                            }
                        }
                    });
        }
    }

    private void showUpdateDialog(final String md5, final String url, final String versionName, final int notifyId, ArrayList<String> updateContents, final CheckUpdateUtil checkUpdateUtil) {
        // The dialog is two views added straight to the activity's window manager, not a Dialog;
        // removeUpdateView must remove both.
        mWindowManager = getWindowManager();
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.CENTER;
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.width = (int) getResources().getDimension(R.dimen.dialog_update_app_width);
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.format = PixelFormat.TRANSLUCENT;
        mUpdateView = LayoutInflater.from(this).inflate(R.layout.dialog_updateapp, null);
        // A full-screen black view at 40% alpha, added before the dialog so it lies underneath it.
        mBgView = new View(this);
        mBgView.setBackgroundColor(Color.BLACK);
        mBgView.setAlpha(0.40f);
        WindowManager.LayoutParams bgParams = new WindowManager.LayoutParams();
        bgParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        bgParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        bgParams.format = PixelFormat.TRANSLUCENT;
        bgParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        ((BackPressRelativeLayout) mUpdateView.findViewById(R.id.rl_backpress_updateapp))
                .setBackButtonListener(new BackPressRelativeLayout.BackButtonListener() {
            @Override
            public void onBackButtonPressed() {
                removeUpdateView();
            }
        });

        TextView tvClose = (TextView) mUpdateView.findViewById(R.id.tv_close_updateapp);
        tvClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeUpdateView();
            }
        });

        TextView tvTitle = (TextView) mUpdateView.findViewById(R.id.tv_name_updateapp);
        tvTitle.setText("最新版本 v" + versionName);

        Button btnUpdate = (Button) mUpdateView.findViewById(R.id.btn_update_updateapp);
        btnUpdate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If an APK for this version is already on disk and its MD5 matches, it is
                // installed with no download. A file whose MD5 does not match is deleted and
                // downloaded again.
                removeUpdateView();
                String finalPath = CheckUpdateUtil.APK_PATH + CheckUpdateUtil.PACKAGE_NAME
                        + "-v" + versionName + ".apk";
                File file = new File(finalPath);
                if (file.exists()) {
                    if (md5.equals(Md5Util.getFileMD5(file))) {
                        installAPK(LavasActivity.this, finalPath);
                        return;
                    } else {
                        file.delete();
                    }
                }
                // The notification is created before the download starts, because the progress,
                // success and fail callbacks use mBuilder and mNotificationManager.
                showDownLoadNotification(notifyId);
                checkUpdateUtil.downloadApk(url, versionName, md5, new CheckUpdateUtil.DownloadApkCallback() {
                    @Override
                    public void onProgress(int current) {
                        updateNotafacation(notifyId, current);
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(
                                Uri.fromFile(new File(filePath)),
                                "application/vnd.android.package-archive");
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                LavasActivity.this, 0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                        mBuilder.setContentIntent(resultPendingIntent)
                                .setTicker("下载完成")
                                .setContentText("下载完成")
                                .setPriority(Notification.PRIORITY_MAX)
                                .setAutoCancel(true)
                                .setProgress(100, 100, false);
                        mNotificationManager.notify(notifyId, mBuilder.build());
                        installAPK(LavasActivity.this, filePath);
                        mNotificationManager.cancel(notifyId);
                    }

                    @Override
                    public void onFail(Throwable e, String message) {
                        // The failure keeps the same notification, with its last progress value
                        // and new text, and shows the downloader's message as a toast.
                        mBuilder.setContentText("下载失败");
                        Toast.makeText(LavasActivity.this, message, Toast.LENGTH_SHORT).show();
                        mNotificationManager.notify(notifyId, mBuilder.build());
                    }
                });
            }
        });

        ListView lvUpdateContent = (ListView) mUpdateView.findViewById(R.id.lv_content_updateapp);
        // An empty change list gets one default line; this adds to the caller's list.
        if (updateContents.size() == 0) {
            updateContents.add("全新体验升级，等您探索");
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.listview_text, updateContents);
        lvUpdateContent.setAdapter(arrayAdapter);
        mWindowManager.addView(mBgView, bgParams);
        mWindowManager.addView(mUpdateView, windowParams);
        // The dialog grows from scale 0 to 1 on both axes over 200 ms.
        ObjectAnimator.ofFloat(mUpdateView, "scaleX", 0f, 1f).setDuration(200).start();
        ObjectAnimator.ofFloat(mUpdateView, "scaleY", 0f, 1f).setDuration(200).start();
    }

    private void removeUpdateView() {
        // Both views must already have been added by showUpdateDialog, or removeView throws.
        mWindowManager.removeView(mUpdateView);
        mWindowManager.removeView(mBgView);
    }

    /**
     * Shared between showDownLoadNotification and the download callbacks, and set only when a
     * download starts.
     */
    Notification.Builder mBuilder;
    NotificationManager mNotificationManager;

    private void showDownLoadNotification(final int notifyId) {
        Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //Notification
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle("下载")
                .setContentText("下载进度")
                .setPriority(Notification.PRIORITY_MAX)
                .setTicker("开始下载")
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);

        mNotificationManager.notify(notifyId, mBuilder.build());
    }


    private void updateNotafacation(final int notifyId, int current) {
        // The progress bar has a max of 100, so current is treated as a percentage.
        mBuilder.setProgress(100, current, false);
        mNotificationManager.notify(notifyId, mBuilder.build());
    }


    private boolean checkManifestJson() {
        // Reads the bundled manifest.json and saves display, theme color, background color and
        // name to preferences, then starts downloading the best icon to main_icon.png. Returns
        // true only when that download starts; the download callback then shows the icon. A
        // missing, empty or invalid manifest, no icons array, no usable icon or a bad base URL
        // gives false.
        String maniFestStr = AssetsUtil.loadAssetFileContent(this, "manifest.json");
        JSONObject manifestJson;
        try {
            if (TextUtils.isEmpty(maniFestStr)) {
                return false;
            }
            manifestJson = new JSONObject(maniFestStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String startUrl = manifestJson.optString("start_url");
        String name = manifestJson.optString("name");
        String shortName = manifestJson.optString("short_name");
        String display = manifestJson.optString("display");
        String orientation = manifestJson.optString("orientation");
        String themeColor = manifestJson.optString("theme_color");
        String backgroundColor = manifestJson.optString("background_color");

        // Only "fullscreen" changes the display mode; any other value keeps the stored or default
        // mode.
        if (display.equals("fullscreen")) {
            setDisplay(LavasActivity.FULLSCREEN);
        }

        if (!TextUtils.isEmpty(themeColor)) {
            // Shorthand colors are expanded first, because Color.parseColor accepts only full hex
            // forms or color names.
            setThemeColor(Color.parseColor(convertColor(themeColor)));
        }

        if (!TextUtils.isEmpty(backgroundColor)) {
            setBackgroundColor(Color.parseColor(convertColor(backgroundColor)));
        }

        if (!TextUtils.isEmpty(name)) {
            setAppNme(name);
        }
        JSONArray icons = manifestJson.optJSONArray("icons");
        if (icons == null) {
            return false;
        }
        // Only jpg, jpeg or png entries with a src are used. The first becomes the fallback, and a
        // sized entry replaces it when its width is closer to 192. For example, sizes 144, 512 and
        // 192 give gaps of 48, 320 and 0, so the 192 icon wins. On a tie the earlier entry stays,
        // because the comparison is strict.
        String finalSrc = "";
        int gap = Integer.MAX_VALUE;
        for (int i = 0; i < icons.length(); i++) {
            JSONObject icon = (JSONObject) icons.opt(i);
            if (icon == null) {
                continue;
            }
            String src = icon.optString("src");
            String sizes = icon.optString("sizes");
            String type = icon.optString("type");
            if (type.equals("image/jpg") || type.equals("image/jpeg") || type.equals("image/png")) {
                if (TextUtils.isEmpty(src)) {
                    continue;
                }
                if (TextUtils.isEmpty(finalSrc)) {
                    finalSrc = src;
                }
                // Entries with no size or "any" can only serve as the first fallback.
                if (TextUtils.isEmpty(sizes) || sizes.equals("any")) {
                    continue;
                }
                // The width is the part before the first "x" ("144x144" gives 144). A part that is
                // not a number is skipped.
                String[] sizeStr = sizes.split("x");
                int size;
                try {
                    size = Integer.decode(sizeStr[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                if (Math.abs(size - 192) < gap) {
                    finalSrc = src;
                    gap = Math.abs(size - 192);
                }
            }
        }

        if (!TextUtils.isEmpty(finalSrc)) {
            // A src without "//" is treated as relative and resolved against the app's url
            // resource; for example, "img/icon.png" against a base ending in "/app/index.html"
            // gives a path ending in "/app/img/icon.png".
            if (!finalSrc.contains("//")) {
                URI uri;
                try {
                    uri = new URI(getString(R.string.url));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return false;
                }
                finalSrc = URIUtils.resolve(uri, finalSrc).toString();
            }
            BitmapDownloader bitmapDownloader = new BitmapDownloader();
            bitmapDownloader.downloadBitmap(finalSrc, mContext.getFilesDir().getAbsolutePath(),
                    "main_icon.png", new BitmapDownloader.DownloadCallBack() {
                        @Override
                        public void onSuccess() {
                            Drawable iconDrawable = getMainIcon();
                            if (iconDrawable != null) {
                                mMainIcon.setImageDrawable(iconDrawable);
                            }
                            mMainIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFail(Exception e) {
                            mMainIcon.setVisibility(View.VISIBLE);
                        }
                    }
            );
            return true;
        }
        return false;
    }

    // 将#RGB简写格式扩展为#RRGGBB，其他格式原样返回
    private String convertColor(String colorFour) {
        if (colorFour.length() == 4 && colorFour.startsWith("#")) {
            StringBuilder stringBuilder = new StringBuilder();
            char[] colors = colorFour.toCharArray();
            // Each hex digit is doubled after the '#', e.g. "#0af" becomes "#00aaff"; strings of
            // any other length pass through unchanged.
            stringBuilder.append(colors[0])
                    .append(colors[1])
                    .append(colors[1])
                    .append(colors[2])
                    .append(colors[2])
                    .append(colors[3])
                    .append(colors[3]);
            colorFour = stringBuilder.toString();
        }
        return colorFour;
    }


    // 安装APK
    private void installAPK(Context context, String filePath) {
        // The archive's package info is read first. Only an APK whose package name equals
        // CheckUpdateUtil.PACKAGE_NAME opens the installer; an unreadable archive or a different
        // package only shows a toast.
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null && !TextUtils.isEmpty(info.packageName)) {
            String packageName = info.packageName;
            if (packageName.equals(CheckUpdateUtil.PACKAGE_NAME)) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    File file = new File(filePath);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    // The system installer opens on the file URI, and any exception from starting
                    // it is caught and logged.
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("lavas", "APK安装失败:" + e.toString());
                }
            } else {
                Toast.makeText(context, "apk安装失败，与当前应用包名不一致", Toast.LENGTH_SHORT).show();
                Log.e("lavas", "DownLoadApk packageName: "
                        + packageName + "; CurrentApp packageName: " + CheckUpdateUtil.PACKAGE_NAME);
            }
        } else {
            Toast.makeText(context, "apk安装失败，获取不到apk信息", Toast.LENGTH_SHORT).show();
        }
    }


    private void initWebkit() {
        // The SDK reports through this client. onInitFinished posts its work to the main looper,
        // because fragment transactions and views must be used on the main thread.
        ZeusSDK.Client client = new ZeusSDK.Client() {
            @Override
            public void onInitFinished(final boolean success) {
                Log.e(TAG, "ZeusSDK.InitCallback success=" + success);
                if (success) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initLavasFragment();
                            if (!TextUtils.isEmpty(mSubIconIntentUrl)) {
                                // 先让首页Fragment入栈，再打开子图标的页面
                                getFragmentManager().executePendingTransactions();
                                createNewLavasFragment(mSubIconIntentUrl);
                            } else {
                                // With no link waiting, later sub icon taps open their page
                                // directly.
                                mInitFinish = true;
                            }
                        }
                    });
                }
            }

            @Override
            public String requestZeusEngine(String sdkVersion) {
                Log.e(TAG, "ZeusSDK.requestEngine, sdkVersion=" + sdkVersion);
                ZeusEngineDownloader downloader = new ZeusEngineDownloader();
                // Downloads the engine for the requested SDK version and returns its path to the
                // SDK. Progress and success start the loading dots; failure shows a failure text.
                String path = downloader.downloadZeus(mContext, sdkVersion, new ZeusEngineDownloader.ZeusDownloadListener() {
                    @Override
                    public void progress(int currentSize) {
                        startLoadingAnim();
                    }

                    @Override
                    public void onSuccess() {
                        startLoadingAnim();
                    }

                    @Override
                    public void onFailure() {
                        zeusEngineInstalled = false;
                        zeusDownloadingTip.setText("加载失败");
                    }
                });
                // download失败的情况,迫不得已做退出重启操作
                if (TextUtils.isEmpty(path)) {
                    zeusEngineInstalled = false;
                }
                return path;
            }

            @Override
            public void onInstallFinished(boolean success, int errorCode) {
                Log.e(TAG, "ZeusSDK.onInstallFinished success=" + success +
                        " errorCode=" + errorCode);
                // A failed install marks the engine as missing in the same way as a failed
                // download.
                if (!success) {
                    zeusEngineInstalled = false;
                }
            }
        };

        ZeusSDK.Configuration config = new ZeusSDK.Configuration();
        // The config passes the package name as app id and the CUID from CommonParam, with
        // pull-to-refresh and threaded initialization turned on.
        String cuid = CommonParam.getCUID(getApplicationContext());
        config.setAppID(this.getPackageName())
                .setCUID(cuid)
                .setEnablePullToRefresh(true)
                .setThreadingInitialization(true);

        // Logs how long initSDKEnvironment takes to return.
        long begin = System.currentTimeMillis();
        ZeusSDK.initSDKEnvironment(mContext, client, config);
        Log.e(TAG, "ZeusSDK.initSDKEnvironment finshed, time=" + (System.currentTimeMillis() - begin));
    }

    public void initLavasFragment() {
        // Builds the root page, the only fragment in this class that is told to check for updates.
        // It loads the url resource, or a built-in default address when that resource is
        // ABOUT_BLANK.
        LavasFragment lavasFragment = new LavasFragment();
        lavasFragment.shouldCheckUpdate = true;
        if (!getResources().getString(R.string.url).equals(ABOUT_BLANK)) {
            // Common package
            lavasFragment.setUrl(getResources().getString(R.string.url));
        } else {
            // 未配置url时使用默认地址
            lavasFragment.setUrl("https://lavas.example");
        }
        FragmentManager fragmentManager = getFragmentManager();
        // After each back-stack change, fragmentStack is trimmed to the entry count. A count of 0
        // means the root page was popped, so the activity finishes; otherwise the status bar takes
        // the new top page's theme color.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                while (fragmentStack.size() > getFragmentManager().getBackStackEntryCount()) {
                    fragmentStack.pop();
                }
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                } else {
                    setStatusBarColor(fragmentStack.peek().getThemeColor());
                }
            }
        });
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.content, lavasFragment);
        // The fragment is pushed before commit, so fragmentStack grows along with the back stack.
        fragmentStack.push(lavasFragment);
        // Back-stack names are 1-based positions: the root is "1", the next page "2", and so on.
        transaction.addToBackStack(fragmentManager.getBackStackEntryCount() + 1 + "");
        transaction.commit();
    }

    /**
     * 此方法立即添加一个新的LavasFragment进入Fragment栈，
     * 并且使用这个LavasFragment去接管刚刚由窗口打开的链接
     *
     * @param msg 需要接管的WebView创建窗口消息
     */
    public void createNewLavasFragment(Message msg, Object obj) {
        // The new fragment takes over the window-creation message. It slides in from the right
        // while the current page slides out to the left, and the reverse animations play when it
        // is popped.
        LavasFragment lavasFragment = new LavasFragment();
        lavasFragment.setMessage(msg, obj);
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in_right,
                R.animator.slide_out_left,
                R.animator.slide_in_left,
                R.animator.slide_out_right
        );
        transaction.add(R.id.content, lavasFragment);
        fragmentStack.push(lavasFragment);
        transaction.addToBackStack(fragmentManager.getBackStackEntryCount() + 1 + "");
        transaction.commit();
    }

    public void createNewLavasFragment(String url) {
        // Same as the message variant, but loads a URL directly; used for ad links and the sub
        // icon link.
        LavasFragment lavasFragment = new LavasFragment();
        lavasFragment.setUrl(url);
        FragmentManager fragmentManager = getFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(
                R.animator.slide_in_right,
                R.animator.slide_out_left,
                R.animator.slide_in_left,
                R.animator.slide_out_right
        );
        transaction.add(R.id.content, lavasFragment);
        fragmentStack.push(lavasFragment);
        transaction.addToBackStack(fragmentManager.getBackStackEntryCount() + 1 + "");
        transaction.commit();
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        FragmentManager fragmentManager = getFragmentManager();
        // The top fragment gets the event first while pages exist; only an event it does not
        // handle reaches the default Activity handling.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentStack.peek().onKeyMultiple(keyCode, repeatCount, event)) {
                return true;
            }
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        FragmentManager fragmentManager = getFragmentManager();
        // The top page gets key-up first; if it does not handle it, the default handling of the
        // back key pops the back stack, and the listener then trims fragmentStack or finishes.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentStack.peek().onKeyUp(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager fragmentManager = getFragmentManager();
        // Key-down goes to the top page first in the same way, so pages can use keys such as back
        // for their own navigation.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (fragmentStack.peek().onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // If the engine failed to download or install, the whole process ends here and the cleanup
        // below does not run.
        if (!zeusEngineInstalled) {
            System.exit(0);
        }
        fragmentStack.clear();
        ZeusSDK.destroy();
        super.onDestroy();
    }

    /**
     * 使整个loading的layout消失
     */
    public void setLoadingLayoutInvisible() {
        // The skip label disappears at once; the rest of the splash fades to alpha 0 over 200 ms.
        if (mTvSkipAd != null) {
            mTvSkipAd.setVisibility(View.GONE);
        }
        ObjectAnimator animFadeOut = new ObjectAnimator();
        animFadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Releases the splash's fixed orientation so pages can rotate freely.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Only standalone mode leaves fullscreen and gets the colored status bar view;
                // fullscreen mode stays fullscreen.
                if (LavasActivity.STANDALONE == getDisplayMode()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    initStatusBar();
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                // Stops and hides the ad video so it does not keep playing behind the pages.
                if (mAdVideoView != null) {
                    mAdVideoView.stopPlayback();
                    mAdVideoView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animFadeOut.setDuration(200);
        animFadeOut.setTarget(loadingLayout);
        animFadeOut.setFloatValues(1f, 0f);
        animFadeOut.setPropertyName("Alpha");
        animFadeOut.start();
    }

    public void mainPageInitFinish() {
        // Only the first call has any effect. If no ad was shown, the splash fades now; otherwise
        // the countdown, the skip label or an ad tap fades it.
        if (!mFirstMainPageHasInitFinish) {
            mFirstMainPageHasInitFinish = true;
            if (!initLauncherAd()) {
                setLoadingLayoutInvisible();
            }
        }
    }


    // 获取上次更新时间，返回毫秒
    public long getLastUpdateTime() {
        // Defaults to 0, so the first update check always runs.
        return mSharedPreferences.getLong("last_update_time", 0);
    }

    // 保存应用更新时间
    private void setLastUpdateTime(long lastUpdateTime) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("last_update_time", lastUpdateTime);
        // commit writes synchronously, so the new time is saved before the network check starts.
        editor.commit();
    }


    // 颜色默认配置，外部设置的颜色为半透明的话则不起作用
    public int getThemeColor() {
        // Falls back to colorPrimary until a theme color has been saved.
        return mSharedPreferences.getInt("theme_color",
                getResources().getColor(R.color.colorPrimary));
    }

    // 主题色
    public void setThemeColor(int themeColor) {
        // Only fully opaque colors are saved; for example 0x80FF0000 is ignored and 0xFFFF0000 is
        // stored and also applied to the status bar when it exists.
        if ((themeColor & 0xff000000) == 0xff000000) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("theme_color", themeColor);
            editor.commit();
            setStatusBarColor(themeColor);
        }
    }

    private int getBackgroundColor() {
        return mSharedPreferences.getInt("background_color",
                getResources().getColor(R.color.background));
    }

    // 背景色
    public void setBackgroundColor(int bColor) {
        // The same opacity rule applies: any color with an alpha byte other than 0xff is ignored.
        if ((bColor & 0xff000000) == 0xff000000) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("background_color", bColor);
            editor.commit();
        }
    }

    private int getDisplayMode() {
        // STANDALONE is the default, so the status bar view is added after the splash unless the
        // manifest asked for fullscreen.
        return mSharedPreferences.getInt("display", LavasActivity.STANDALONE);
    }

    // 显示模式
    public void setDisplay(int display) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("display", display);
        editor.commit();
        // Only FULLSCREEN changes the window now; other values leave the flag for the splash fade
        // to handle.
        if (display == LavasActivity.FULLSCREEN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    private String getAppNme() {
        // Falls back to the app_name resource until a manifest name has been saved.
        return mSharedPreferences.getString("AppNme", getResources().getString(R.string.app_name));
    }

    // 应用名称配置
    public void setAppNme(String appName) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("AppNme", appName);
        editor.commit();
    }

    private boolean getFirstOpen() {
        // Defaults to true, so the manifest is read on the very first launch.
        return mSharedPreferences.getBoolean("first_open", true);
    }

    private void setFirstOpen(boolean firstOpen) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("first_open", firstOpen);
        editor.commit();
    }


    private BitmapDrawable getMainIcon() {
        // Decodes the cached main_icon.png; gives null when the file is missing or reading it
        // throws IOException.
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/main_icon.png");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                return new BitmapDrawable(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 主链接图标配置
    public void setMainIcon(final String url) {
        // Downloads with no callback, so the icon view is not refreshed; the new file is only
        // picked up on a later launch.
        BitmapDownloader bitmapDownloader = new BitmapDownloader();
        bitmapDownloader.downloadBitmap(url, mContext.getFilesDir().getAbsolutePath(), "main_icon.png");
    }


    private BitmapDrawable getSubIcon() {
        // Same as getMainIcon but for sub_icon.png.
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/sub_icon.png");
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                return new BitmapDrawable(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 子链接图标配置
    public void setSubIcon(final String url) {
        BitmapDownloader bitmapDownloader = new BitmapDownloader();
        // On success the icon is shown and its URL saved, so the next launch reuses the cached
        // file; on failure the icon is made INVISIBLE.
        bitmapDownloader.downloadBitmap(url, mContext.getFilesDir().getAbsolutePath(), "sub_icon.png",
                new BitmapDownloader.DownloadCallBack() {
                    @Override
                    public void onSuccess() {
                        Drawable iconDrawable = getSubIcon();
                        if (iconDrawable != null) {
                            mSubIcon.setImageDrawable(iconDrawable);
                        }
                        mSubIcon.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString(SUB_ICON_URL, url);
                        editor.apply();
                    }

                    @Override
                    public void onFail(Exception e) {
                        mSubIcon.setVisibility(View.INVISIBLE);
                    }
                });
    }

    private int getNameColor() {
        // Black text is used only when all three channels exceed 200; a background of 240 on each
        // channel gives black, while 200 on each gives white because the test is strict.
        int backgroundColor = getBackgroundColor();
        int blue = Color.blue(backgroundColor);
        int green = Color.green(backgroundColor);
        int red = Color.red(backgroundColor);
        if (blue > 200 && green > 200 && red > 200) {
            return Color.BLACK;
        } else {
            return Color.WHITE;
        }
    }

    private void initStatusBar() {
        // From KitKat on, a view with the status bar's height is added to the decor view and
        // painted with the theme color; the translucent status flag lets it show through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarView = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StatusBarUtil.getStatusBarHeight(mContext));
            setStatusBarColor(getThemeColor());
            statusBarView.setLayoutParams(layoutParams);
            ViewGroup view = (ViewGroup) getWindow().getDecorView();
            view.addView(statusBarView);
        }
    }

    /**
     * Called by the back-stack listener and by setThemeColor, so it must stay harmless before
     * initStatusBar has run.
     */
    public void setStatusBarColor(int color) {
        // 以防还未执行initStatusBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarView != null) {
            statusBarView.setBackgroundColor(color);
        }
    }


    private LinearLayout mLlLoadingTip;
    private ArrayList<ObjectAnimator> mLoadingAnims;
    private VideoView mAdVideoView;

    private void startLoadingAnim() {
        // Repeated calls from download progress do nothing after the first. Each of the three dots
        // scales 1 to 1.5 and back in 500 ms, looping forever, with start delays of 0, 200 and 400
        // ms so the pulse travels across them.
        if (!mLoadingAnimHasStarted) {
            zeusDownloadingTip.setVisibility(View.VISIBLE);
            TextView[] tvLoadingAnims = {mTvLoadingOne, mTvLoadingTwo, mTvLoadingThree};
            for (int i = 0; i < tvLoadingAnims.length; i++) {
                tvLoadingAnims[i].setVisibility(View.VISIBLE);
                ObjectAnimator animX = ObjectAnimator.ofFloat(tvLoadingAnims[i], "scaleX", 1f, 1.5f, 1f)
                        .setDuration(500);
                animX.setStartDelay(i * 200);
                animX.setRepeatMode(ValueAnimator.RESTART);
                animX.setRepeatCount(ValueAnimator.INFINITE);

                ObjectAnimator animY = ObjectAnimator.ofFloat(tvLoadingAnims[i], "scaleY", 1f, 1.5f, 1f)
                        .setDuration(500);
                animY.setStartDelay(i * 200);
                animY.setRepeatMode(ValueAnimator.RESTART);
                animY.setRepeatCount(ValueAnimator.INFINITE);
                animX.start();
                animY.start();
                mLoadingAnims.add(animX);
                mLoadingAnims.add(animY);
            }
            mLoadingAnimHasStarted = true;
        }
    }


    public void stopLoadingAnim() {
        // Cancels the dots that are still running, clears the list and resets the flag, so a later
        // startLoadingAnim can start them again.
        if (mLoadingAnimHasStarted) {
            if (mLoadingAnims.size() > 0) {
                for (int i = 0; i < mLoadingAnims.size(); i++) {
                    ObjectAnimator anim = mLoadingAnims.get(i);
                    if (anim.isRunning()) {
                        anim.cancel();
                    }
                }
                mLoadingAnims.clear();
            }
            mLoadingAnimHasStarted = false;
        }
    }
}
