/*
 * Checks a server for a newer build of the running app and downloads the new APK with an MD5
 * check. The constructor must run first. It creates the APK folder and stores the package name in
 * the static PACKAGE_NAME, which downloadApk uses for file names. It also reads the installed
 * versionCode that checkUpdate compares against. checkUpdate fetches JSON on a worker thread and
 * calls back on the main thread only when a newer version with a download URL is offered.
 * downloadApk then saves to a .tmp file, verifies its MD5 and renames it into place.
 */
package com.baidu.lavasapp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.lavasapp.opensource.afinal.FinalHttp;
import com.baidu.lavasapp.opensource.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtil {
    private static final String TAG = "checkUpdateUtil";
    /**
     * APKs are kept in a lavasApk folder at the root of external storage.
     */
    public static final String APK_PATH = Environment.getExternalStorageDirectory().getPath() + "/lavasApk/";
    // 更新服务器地址可由系统属性lavas.server设置
    private static final String CHECK_UPDATE_URL_PREFIX = System.getProperty("lavas.server", "https://lavas.example")
            + "/api/app/checkUpdate?apk=";
    /**
     * Static and overwritten by every constructor call; it stays empty until a CheckUpdateUtil has
     * been constructed.
     */
    public static String PACKAGE_NAME = "";
    private int versionCode;
    private String checkUpdateUrl = "";

    public CheckUpdateUtil(Context context){
        File apkDir = new File(APK_PATH);
        if(!apkDir.exists()){
            // mkdir makes only this single folder level.
            apkDir.mkdir();
        }
        PACKAGE_NAME = context.getPackageName();
        checkUpdateUrl = CHECK_UPDATE_URL_PREFIX+PACKAGE_NAME;
        try {
            versionCode = context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A versionCode of 0 makes any positive server version count as newer.
            versionCode = 0;
        }
    }

    public void checkUpdate(OnHaveNewVersionCallBack onHaveNewVersionCallBack){
        CheckUpdateThread checkUpdateThread = new CheckUpdateThread(onHaveNewVersionCallBack);
        // Returns at once. The result arrives later through the callback, or not at all when there
        // is no update or the request fails.
        checkUpdateThread.start();
    }

    public void downloadApk(final String downloadUrl, final String versionName, final String md5, final DownloadApkCallback downloadApkCallback){
        // With a null callback the method does nothing at all.
        if(downloadApkCallback!=null){

            // An empty MD5 fails before any network access, because the downloaded file could not
            // be verified.
            if(TextUtils.isEmpty(md5)){
                downloadApkCallback.onFail(new Exception("md5 is null"),"md5 is null");
                return;
            }
            // For example, package com.x and version 1.2 give APK_PATH + "com.x-v1.2.apk". The
            // download goes first to that same name plus ".tmp".
            final String finalPath = APK_PATH+ PACKAGE_NAME+"-v"+versionName+".apk";
            final String tempPath  = finalPath+".tmp";

            FinalHttp fh = new FinalHttp();
            fh.download(downloadUrl, tempPath, true, new AjaxCallBack<File>() {
                @Override
                public void onLoading(long count, long current) {
                    super.onLoading(count, current);
                    Log.d(TAG,"download current :"+current+";count :"+count );
                    // A count of 0 or less means the total size is unknown, so no percentage is
                    // reported. Otherwise 50 of 200 bytes gives (50 / 200.0) * 100 = 25.
                    if (count>0) {
                        int progress=(int)((current/(double)count)*100);
                        downloadApkCallback.onProgress(progress);
                    }

                }

                @Override
                public void onSuccess(File file) {
                    if(file != null && file.exists()){
                        //check md5;
                        String localMd5 = Md5Util.getFileMD5(file);
                        // String.equals is case sensitive, so the server's MD5 must use the same
                        // letter case as Md5Util.getFileMD5 produces.
                        if(md5.equals(localMd5)){
                            Log.d(TAG,"download success");
                            // Only a verified file is moved from the .tmp name to the final .apk
                            // path that onSuccess reports.
                            file.renameTo(new File(finalPath));
                            downloadApkCallback.onSuccess(finalPath);
                        }else{
                            downloadApkCallback.onFail(new Exception("MD5校验失败"),"MD5校验失败");
                        }
                    }else{
                        Log.d(TAG,"Download fail with empty file ");
                        if(file != null && file.exists()){
                            file.delete();
                        }
                        downloadApkCallback.onFail(new Exception("Download end with empty file"),"Download end with empty file");
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    Log.d(TAG,"download fail "+strMsg);
                    // The partial .tmp file is removed before the failure is reported.
                    File temp = new File(tempPath);
                    if(temp.exists()){
                        temp.delete();
                    }
                    downloadApkCallback.onFail(t,strMsg);
                }
            }.progress(true, 200));
        }
    }

    class CheckUpdateThread extends Thread{

        OnHaveNewVersionCallBack mOnHaveNewVersionCallBack;
        Handler mHandler = new Handler(Looper.getMainLooper());
        CheckUpdateThread(OnHaveNewVersionCallBack onHaveNewVersionCallBack){
            this.mOnHaveNewVersionCallBack = onHaveNewVersionCallBack;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(checkUpdateUrl);
                URLConnection urlConnection = url.openConnection();
                InputStream in = urlConnection.getInputStream();
                // readStreamToString closes the stream and returns null on a read error, which the
                // empty check below treats like an empty reply.
                String result = FileUtils.readStreamToString(in);
                if(!TextUtils.isEmpty(result)){
                    JSONObject resultJson = new JSONObject(result);
                    int resultCode = resultJson.optInt("status",-1);
                    // Only status 0 with a data object counts; a missing status reads as -1.
                    if(resultCode==0){
                        JSONObject dataJson = resultJson.optJSONObject("data");
                        if(dataJson!=null){
                            int version = dataJson.optInt("version",-1);
                            // A missing version reads as -1 and never exceeds the installed code,
                            // so no update is offered.
                            if(version > versionCode){
                                final String downloadUrl = dataJson.optString("downloadUrl");
                                if(!TextUtils.isEmpty(downloadUrl)){
                                    final String md5 = dataJson.optString("md5");
                                    final String versionName = dataJson.optString("versionName");
                                    JSONArray updateContentsJa = dataJson.optJSONArray("updateContent");
                                    final ArrayList<String> updateContentsArray = new ArrayList<String>();
                                    if(updateContentsJa!=null){
                                        for(int i=0;i<updateContentsJa.length();i++){
                                            // Each entry is numbered from 1, so ["Fix", "Speed"]
                                            // becomes "1.Fix" and "2.Speed".
                                            updateContentsArray.add((i+1)+"."+updateContentsJa.getString(i));
                                        }
                                    }
                                    // The callback is posted to the main thread so receivers may
                                    // touch the UI.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mOnHaveNewVersionCallBack.onNewVersion(downloadUrl,versionName,md5,updateContentsArray);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 1 for a connected Wi-Fi network. It returns 0 for mobile data, no connection, no
     * ConnectivityManager or any other network type.
     */
    public static int getNetWorkStates(Context context) {
        int netType = 0;
        ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
            if (networkInfo!=null && networkInfo.isConnected()) {
                int nType=networkInfo.getType();
                switch(nType){
                    case ConnectivityManager.TYPE_MOBILE:
                        netType = 0;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        netType = 1;
                        break;
                }
            }
        }
        return netType;
    }

    public interface OnHaveNewVersionCallBack{
        void onNewVersion(String downloadUrl,String versionName, String md5,ArrayList<String> updateContents);
    }

    public interface DownloadApkCallback{
        void onSuccess(String path);
        void onFail(Throwable t,String description);
        void onProgress(int progress);
    }
}
