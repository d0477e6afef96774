package com.baidu.lavasapp;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// README's start command: mvn test -Dtest=StartLavasApp (the default test run skips it).
@RunWith(RobolectricTestRunner.class)
public class StartLavasApp {

    @Test
    public void start() throws Exception {
        final LavasActivity activity = AppRun.start();
        System.out.println("Splash shows: " + activity.mTvAppNme.getText()
                + (activity.mMainIcon.getVisibility() == View.VISIBLE ? " with its icon" : ""));
        AppRun.idleUntil(() -> AppRun.splashGone(activity));
        LavasFragment page = activity.fragmentStack.peek();
        System.out.println("Page loaded: " + page.webView.getUrl());
        System.out.println("Splash gone: " + AppRun.splashGone(activity));
    }
}
