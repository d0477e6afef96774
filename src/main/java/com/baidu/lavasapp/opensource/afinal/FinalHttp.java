/*
 * Streams a URL into a file on a new thread per call and reports start, throttled progress and the
 * outcome to an AjaxCallBack on the main thread. Each DownloadThread posts every callback through
 * one Handler on the main looper, so they arrive in the order posted: onStart first, then any
 * onLoading, then onSuccess or onFailure. A resumed download asks only for the bytes after the
 * file's current length and appends them, but rewrites the whole file when the server answers with
 * the full body.
 */
package com.baidu.lavasapp.opensource.afinal;

import android.os.Handler;
import android.os.Looper;

import com.baidu.lavasapp.opensource.afinal.http.AjaxCallBack;
import com.baidu.lavasapp.opensource.afinal.http.entityhandler.EntityCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    /**
     * Without resume, any existing target file is overwritten from its start.
     */
    public void download(String url, String target, AjaxCallBack<File> callBack) {
        download(url, target, false, callBack);
    }

    /**
     * 在工作线程中把url下载到target文件，回调都在主线程
     *
     * @param isResume 是否从target已有的部分续传
     */
    public void download(String url, String target, boolean isResume, AjaxCallBack<File> callBack) {
        new DownloadThread(url, target, isResume, callBack).start();
    }

    static class DownloadThread extends Thread implements EntityCallBack {
        String url;
        File target;
        boolean isResume;
        AjaxCallBack<File> ajaxCallBack;
        /**
         * Posting through this Handler moves each callback from the worker thread onto the main
         * thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        long lastNoticeTime;

        DownloadThread(String url, String target, boolean isResume, AjaxCallBack<File> ajaxCallBack) {
            this.url = url;
            this.target = new File(target);
            this.isResume = isResume;
            this.ajaxCallBack = ajaxCallBack;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ajaxCallBack.onStart();
                }
            });
            HttpURLConnection conn = null;
            try {
                // The resume offset is the length already on disk: 4096 bytes present gives a
                // "bytes=4096-" request, while 0 means a plain full request.
                long start = isResume && target.exists() ? target.length() : 0;
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                }
                final int responseCode = conn.getResponseCode();
                // Any status other than 200 or 206 is reported with that status as errorNo, and
                // the file is not opened.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    onFailure(new IOException("response status is " + responseCode), responseCode);
                    return;
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // A 200 answer to a range request carries the whole body, so the offset is
                    // dropped and the file below is opened without append.
                    start = 0; // 服务器不支持续传，从头下载
                }
                // The total is the resumed offset plus this response's length, so progress covers
                // the whole file and not only the new part.
                long count = start + conn.getContentLength();
                InputStream input = conn.getInputStream();
                OutputStream output = new FileOutputStream(target, start > 0);
                try {
                    byte[] buffer = new byte[4 * 1024];
                    long current = start;
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                        current += len;
                        callBack(count, current, false);
                    }
                    // A forced final report, so the last onLoading shows the finished count even
                    // inside the throttle window.
                    callBack(count, current, true);
                } finally {
                    output.close();
                    input.close();
                }
                // Posted only after both streams are closed, so the file is complete when
                // onSuccess receives it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ajaxCallBack.onSuccess(target);
                    }
                });
            } catch (IOException e) {
                // I/O errors, including timeouts, report errorNo 0, which keeps them apart from
                // HTTP statuses.
                onFailure(e, 0);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // 复制循环的进度：开启进度时，最多每rate毫秒通知一次，结束时必定通知
        @Override
        public void callBack(final long count, final long current, boolean forceUpdateUI) {
            long now = System.currentTimeMillis();
            // lastNoticeTime starts at 0, so the first report passes; with the default rate of
            // 1000 ms and a chunk every 100 ms, about one onLoading a second goes out, plus the
            // forced last one.
            if (ajaxCallBack.isProgress() && (forceUpdateUI || now - lastNoticeTime >= ajaxCallBack.getRate())) {
                lastNoticeTime = now;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ajaxCallBack.onLoading(count, current);
                    }
                });
            }
        }

        private void onFailure(final Throwable t, final int errorNo) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ajaxCallBack.onFailure(t, errorNo, t.getMessage());
                }
            });
        }
    }
}
