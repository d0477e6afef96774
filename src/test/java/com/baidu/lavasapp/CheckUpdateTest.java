/*
 * Tests the update check against the stub server, which offers version 1.1. Covered are the dialog
 * and installer intent, the once-a-day limit, the APK download's MD5 checks, and that only the
 * app's own package gets an answer. A last test checks that a failed bitmap download reports once
 * on the main thread and leaves no partial file. Each test waits with AppRun.idleUntil while
 * background work runs.
 */
package com.baidu.lavasapp;

import static com.baidu.lavasapp.AppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.lavasapp.util.BitmapDownloader;
import com.baidu.lavasapp.util.CheckUpdateUtil;
import com.baidu.lavasapp.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest {

    /**
     * The tests look for this URL's last path part as the file name under
     * CheckUpdateUtil.APK_PATH.
     */
    private static final String APK_URL = "http://static.example:18080/apk/com.baidu.lavasapp-v1.1.apk";

    /**
     * Finds the dialog by scanning every window's root view for the update button, so no reference
     * to the dialog is needed; returns null when no such window is open.
     */
    private static View updateDialog() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.findViewById(R.id.btn_update_updateapp) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void newerVersionShowsDialogAndUpdateOpensInstaller() throws Exception {
        final LavasActivity activity = AppRun.start();
        idleUntil(() -> updateDialog() != null);
        View dialog = updateDialog();
        // The title and the first change line come from the stub server's version answer.
        assertEquals("最新版本 v1.1", ((TextView) dialog.findViewById(R.id.tv_name_updateapp)).getText().toString());
        assertEquals("1.修复已知问题", ((ListView) dialog.findViewById(R.id.lv_content_updateapp)).getAdapter().getItem(0));

        dialog.findViewById(R.id.btn_update_updateapp).performClick();
        idleUntil(() -> updateDialog() == null);
        // Closing the dialog and starting the installer are waited for separately, since the APK
        // download runs between them.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Compared as File objects, which normalize separators, rather than as raw strings.
        assertEquals(new File(CheckUpdateUtil.APK_PATH + "com.baidu.lavasapp-v1.1.apk"), new File(install.getData().getPath()));
    }

    @Test
    public void dialogClosesByBackOrCloseAndAsksAtMostOnceADay() throws Exception {
        final LavasActivity activity = AppRun.start();
        idleUntil(() -> updateDialog() != null);
        View backPress = updateDialog().findViewById(R.id.rl_backpress_updateapp);
        // Only the down half of the press is sent first, to show that the dialog stays open until
        // the key comes up.
        backPress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(updateDialog()); // one press closes it once, when the key comes up
        backPress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> updateDialog() == null);

        // getLastUpdateTime records when the dialog was last shown; a second check on the same day
        // must leave it unchanged.
        long asked = activity.getLastUpdateTime();
        activity.checkUpdate();
        assertEquals(asked, activity.getLastUpdateTime()); // asked today already

        // 25 hours back is 25 * 60 * 60 * 1000 = 90,000,000 ms, more than a day, so the next check
        // asks again; the product still fits in an int.
        AppRun.prefs("config").edit().putLong("last_update_time", asked - 25 * 60 * 60 * 1000).commit();
        activity.checkUpdate();
        idleUntil(() -> updateDialog() != null);
        // This time the dialog is closed with its close label instead of back.
        updateDialog().findViewById(R.id.tv_close_updateapp).performClick();
        idleUntil(() -> updateDialog() == null);
    }

    @Test
    public void apkDownloadFailsOnMissingOrWrongMd5() throws Exception {
        StubServer.start();
        CheckUpdateUtil checkUpdateUtil = new CheckUpdateUtil(RuntimeEnvironment.getApplication());
        final List<String> failures = new ArrayList<>();
        CheckUpdateUtil.DownloadApkCallback callback = new CheckUpdateUtil.DownloadApkCallback() {
            @Override
            public void onSuccess(String path) {
                failures.add("installed " + path);
            }

            @Override
            public void onFail(Throwable t, String description) {
                failures.add(description);
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        // An empty md5 must be rejected as missing, and an MD5 that cannot match the file must
        // fail verification.
        checkUpdateUtil.downloadApk(APK_URL, "1.1", "", callback);
        checkUpdateUtil.downloadApk(APK_URL, "1.1", "0123456789abcdef0123456789abcdef", callback);
        idleUntil(() -> failures.size() == 2);
        // Both calls must fail with these descriptions in this order; an onSuccess would add an
        // "installed" entry instead.
        assertEquals(Arrays.asList("md5 is null", "MD5校验失败"), failures);
        // A failed check must not leave the APK behind.
        assertFalse(new File(CheckUpdateUtil.APK_PATH + "com.baidu.lavasapp-v1.1.apk").exists());
    }

    @Test
    public void updateServerAnswersOnlyTheAppsPackage() throws Exception {
        StubServer.start();
        final List<String> versions = new ArrayList<>();
        // A wrapper that reports another package name, so the update request goes out as a
        // different app.
        Context otherApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        new CheckUpdateUtil(otherApp).checkUpdate((url, versionName, md5, contents) -> versions.add("other"));
        // Gives the other app's request time to be answered first; any answer to it would add
        // "other" to the list.
        Thread.sleep(500);
        new CheckUpdateUtil(RuntimeEnvironment.getApplication())
                .checkUpdate((url, versionName, md5, contents) -> versions.add(versionName));
        idleUntil(() -> !versions.isEmpty());
        // Only the app's own package got a version back.
        assertEquals(Arrays.asList("1.1"), versions);
    }

    @Test
    public void failedBitmapDownloadReportsOnceOnTheMainThread() throws Exception {
        final List<Thread> failures = new ArrayList<>();
        // Port 1 on localhost refuses connections, so the download fails quickly.
        new BitmapDownloader().downloadBitmap("http://localhost:1/icon.png",
                RuntimeEnvironment.getApplication().getFilesDir().getPath(), "icon.png",
                new BitmapDownloader.DownloadCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(Exception e) {
                        failures.add(Thread.currentThread());
                    }
                });
        idleUntil(() -> !failures.isEmpty());
        // Waits a little longer and drains the looper again, so that a second, late failure report
        // would also be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one report, run on the test's thread, which is the main looper's thread under
        // Robolectric.
        assertEquals(Arrays.asList(Thread.currentThread()), failures);

        // A stream that yields 100 zero bytes and then throws, as a connection cut mid-transfer
        // would.
        InputStream brokenOff = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });
        String dir = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        assertNull(FileUtils.write2SDFromInput("icon.png", dir, brokenOff)); // a failure, not a cut file
        assertFalse(new File(dir, "icon.png").exists());
    }
}
