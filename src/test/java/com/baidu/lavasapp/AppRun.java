/*
 * Test helpers shared by the app's Robolectric tests. They start the stub server, drive
 * LavasActivity through its lifecycle, and pump the paused main looper while worker threads run.
 * They also read back views, preferences and files.
 */
package com.baidu.lavasapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

// Starts LavasActivity against the stub server, as the launcher would, and runs its main looper.
class AppRun {

    /**
     * Both URLs point at the stub server on local port 18080; INDEX is the start page.
     */
    static final String INDEX = "http://localhost:18080/";
    static final String SECOND = "http://localhost:18080/second.html";

    static LavasActivity start() throws Exception {
        return show(create());
    }

    // The app's onCreate alone: what the splash shows before anything loads.
    static ActivityController<LavasActivity> create() throws Exception {
        // The stub server is started on every create, so each test that builds the activity has it
        // running.
        StubServer.start();
        return Robolectric.buildActivity(LavasActivity.class).create();
    }

    static LavasActivity show(ActivityController<LavasActivity> controller) {
        // Runs the rest of the lifecycle in platform order, from start through postCreate and
        // resume to visible.
        return controller.start().postCreate(null).resume().visible().get();
    }

    // Starts the app and waits until its first page shows and the splash is gone.
    static LavasActivity startAndSettle() throws Exception {
        final LavasActivity activity = start();
        idleUntil(() -> splashGone(activity));
        return activity;
    }

    // Runs the main looper (its clock 50 ms a step) until the condition holds, for at most 20 s.
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out");
            }
            // Each step moves the looper clock 50 ms and runs what became due, so posted delays
            // such as countdowns pass quickly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep gives worker threads, such as download threads, time to post
            // their results.
            Thread.sleep(5);
        }
    }

    static boolean splashGone(LavasActivity activity) {
        // The loading layout going GONE is how the tests tell that the splash has ended.
        return activity.loadingLayout.getVisibility() == View.GONE;
    }

    static void pressBack(LavasActivity activity) {
        // Sends down and then up, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static int color(View view) {
        // Works only for views whose background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static byte[] site(String name) throws IOException {
        // The stub site's files are read by a path relative to the working directory.
        return Files.readAllBytes(new File("stubs/site", name).toPath());
    }

    static byte[] bytes(File file) throws IOException {
        // A missing file reads as empty, so comparisons fail by value instead of throwing.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    static void wifi() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network for code that checks the connection
        // type.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
