/*
 * Turns FinalHttp's callback-based download of an engine package into a blocking call. It starts
 * the download, forwards progress and the outcome to the listener, and waits on a latch that the
 * success or failure callback releases.
 */
package com.baidu.lavasapp.zeus;

import android.content.Context;

import com.baidu.lavasapp.opensource.afinal.FinalHttp;
import com.baidu.lavasapp.opensource.afinal.http.AjaxCallBack;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class ZeusEngineDownloader {

    public interface ZeusDownloadListener {
        void progress(int currentSize);

        void onSuccess();

        void onFailure();
    }

    /**
     * 从服务器（系统属性lavas.server）下载sdkVersion对应的内核包到应用的files目录。
     * 阻塞到下载结束，不能在主线程调用；listener在主线程回调
     *
     * @return 内核包路径，失败时为null
     */
    public String downloadZeus(Context context, String sdkVersion, final ZeusDownloadListener listener) {
        String url = System.getProperty("lavas.server", "https://lavas.example")
                + "/api/zeus/download?sdkVersion=" + sdkVersion;
        // Example: sdkVersion "1.0.0" is saved as zeus-1.0.0.pkg in the app's files directory.
        String target = new File(context.getFilesDir(), "zeus-" + sdkVersion + ".pkg").getAbsolutePath();
        // A one-element array lets the anonymous callback hand back the path; countDown before
        // await makes that write visible after the wait.
        final String[] path = new String[1];
        final CountDownLatch finished = new CountDownLatch(1);
        new FinalHttp().download(url, target, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                // current is the byte count so far, narrowed to int.
                listener.progress((int) current);
            }

            @Override
            public void onSuccess(File file) {
                path[0] = file.getAbsolutePath();
                listener.onSuccess();
                finished.countDown();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                listener.onFailure();
                finished.countDown();
            }
        });
        try {
            // The callbacks are posted to the main thread, so waiting here on the main thread
            // would never return.
            finished.await();
        } catch (InterruptedException e) {
            // On interrupt the call returns null while the download thread carries on.
            return null;
        }
        return path[0];
    }
}
