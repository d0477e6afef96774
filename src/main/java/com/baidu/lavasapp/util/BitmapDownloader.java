/*
 * Downloads a URL to a file on a background thread and reports the outcome on the main thread.
 * Each downloadBitmap call starts its own DownloadFileThread. That thread deletes any existing
 * target, fetches the URL with an HTTP GET and writes the body through
 * FileUtils.write2SDFromInput. It then posts exactly one of onSuccess or onFail to a Handler bound
 * to the main Looper. A null callback means the download runs with no report.
 */
package com.baidu.lavasapp.util;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapDownloader {
    public void downloadBitmap(final String url, final String path,final String fileName){
        DownloadFileThread downloadFileThread = new DownloadFileThread(url,path,fileName,null);
        downloadFileThread.start();
    }

    public void downloadBitmap(final String url, final String path,final String fileName,DownloadCallBack downloadCallBack){
        DownloadFileThread downloadFileThread = new DownloadFileThread(url,path,fileName,downloadCallBack);
        downloadFileThread.start();
    }

    public interface DownloadCallBack{
        void onSuccess();
        void onFail(Exception e);
    }
    class DownloadFileThread extends Thread{
        String url;
        String path;
        String fileName;
        DownloadCallBack downloadCallBack;
        Handler handler;
        DownloadFileThread(String url,String path,String fileName,DownloadCallBack downloadCallBack){
            this.url=url;
            this.path = path;
            this.fileName = fileName;
            this.downloadCallBack = downloadCallBack;
            // The Handler is tied to the main Looper, so callbacks run on the UI thread no matter
            // which thread built this object.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            File file = new File(path + File.separator+fileName);
            if (file.exists()) {
                // The old copy is removed first, so after a failed download no stale file is left
                // at this path.
                file.delete();
            }
            File temp = null;
            // Kept as the reported error when no exception was thrown but write2SDFromInput still
            // returned null.
            Exception failure = new Exception("file is empty");
            HttpURLConnection conn = null;
            try {
                URL requestUrl = new URL(url);
                conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setRequestMethod("GET");
                // Timeouts are in milliseconds: 5 s for each read and 10 s to connect.
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(10000);
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200, even another 2xx, counts as a failure and lands
                    // in the catch below.
                    throw new NetworkErrorException("response status is " + responseCode);
                }
                InputStream input = conn.getInputStream();
                temp = FileUtils.write2SDFromInput(fileName,path,input);
            } catch (Exception e) {
                e.printStackTrace();
                failure = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Success is judged by the file actually existing, not by the absence of an exception.
            if (temp == null || !temp.exists()){
                // 与onSuccess一样只回调一次，并且在主线程
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadCallBack!=null){
                            downloadCallBack.onFail(error);
                        }
                    }
                });
            }else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(downloadCallBack!=null){
                            downloadCallBack.onSuccess();
                        }
                    }
                });
            }
        }
    }

}
