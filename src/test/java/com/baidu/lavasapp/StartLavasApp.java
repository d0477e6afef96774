/*
 * Launches the app under Robolectric through AppRun and prints the name text on the splash, the
 * URL in the top fragment's web view and whether the splash is gone, asserting nothing.
 */
package com.baidu.lavasapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// README's start command: mvn test -Dtest=StartLavasApp (the default test run skips it).
@RunWith(RobolectricTestRunner.class)
public class StartLavasApp {

    @Test
    public void start() throws Exception {
        final LavasActivity activity = AppRun.startAndSettle();
        System.out.println("App name on the splash: " + activity.mTvAppNme.getText());
        System.out.println("URL loaded: " + activity.fragmentStack.peek().webView.getUrl());
        System.out.println("Splash gone: " + AppRun.splashGone(activity));
    }
}
