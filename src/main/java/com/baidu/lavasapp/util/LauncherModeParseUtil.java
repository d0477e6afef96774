/*
 * Turns a launcher JSON config into entries in the launcher_config SharedPreferences and fetches
 * the image or video it points to. Incomplete configs are dropped. When the resolved resource URL
 * matches the saved one, only the settings are rewritten. Otherwise the file is downloaded, and
 * only on Wi-Fi. The settings, with display set to true and the new src, are saved from the
 * download's success callback. closeLauncherAd turns display off and leaves the rest in place.
 */
package com.baidu.lavasapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.baidu.lavasapp.R;
import com.baidu.lavasapp.opensource.afinal.FinalHttp;
import com.baidu.lavasapp.opensource.afinal.http.AjaxCallBack;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.utils.URIUtils;
import org.json.JSONObject;

public class LauncherModeParseUtil {
    final public static String SP_LAUNCHER_CONFIG = "launcher_config";
    public static void parseLauncherJson(final Context context, JSONObject launcherJsonObject){

        if(launcherJsonObject == null){
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_LAUNCHER_CONFIG,Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final String mode = launcherJsonObject.optString("mode");
        // Missing numbers read as 0. A missing ratio further down reads as NaN through optDouble.
        final int duration = launcherJsonObject.optInt("duration");
        final int priority = launcherJsonObject.optInt("priority");
        final String orientation = launcherJsonObject.optString("orientation");
        JSONObject resourceJson = launcherJsonObject.optJSONObject("resource");
        if(resourceJson != null){
            final String originSrc = resourceJson.optString("src");
            final  String type = resourceJson.optString("type");
            final float ratio = (float) resourceJson.optDouble("ratio");
            final String link = resourceJson.optString("link");
            // mode, src and type are required. A config with no resource object is also ignored,
            // and the saved settings are left untouched.
            if(TextUtils.isEmpty(mode) || TextUtils.isEmpty(originSrc) || TextUtils.isEmpty(type)){
                return;
            }


            String src = originSrc;

            // A src without "//" is treated as relative and resolved against the R.string.url
            // base. A path such as /img/a.png keeps the base's scheme and host and replaces its
            // path.
            if(!src.contains("//")){
                // parse domain
                URI uri = null;
                try {
                    uri = new URI(context.getString(R.string.url));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // A base URL that can't be parsed drops the whole config.
                    return;
                }
                src = URIUtils.resolve(uri,src).toString();
            }

            String savedSrc = sharedPreferences.getString("src","");

            // 当url没有改变时，只更新除了图片、视频文件以外的其它配置项
            if(!TextUtils.isEmpty(savedSrc) && savedSrc.equals(src)){
                // display, the file name or path, and src are not written here. So after
                // closeLauncherAd the ad stays off until the resource URL changes.
                editor.putString("mode",mode);
                editor.putInt("duration",duration);
                editor.putInt("priority",priority);
                editor.putString("orientation",orientation);
                editor.putString("type",type);
                editor.putFloat("ratio",ratio);
                editor.putString("link",link);
                editor.apply();
                return;
            }

            // 当网络为WIFI时，下载文件
            if (CheckUpdateUtil.getNetWorkStates(context)==1) {
                // 根据类型下载图片或视频
                if(type.startsWith("image")){
                    final String finalSrc = src;
                    String imageName="";
                    BitmapDownloader bitmapDownloader = new BitmapDownloader();
                    // The file name is the MD5 of the resolved URL, so a new URL gets a new file.
                    // An image type ending in neither png, jpg nor jpeg leaves the name empty.
                    if(type.endsWith("png")) {
                        imageName = Md5Util.stringToMD5(src) +".png";
                    } else if (type.endsWith("jpg") || type.endsWith("jpeg")) {
                        imageName = Md5Util.stringToMD5(src) +".jpg";
                    }
                    final String finalImageName = imageName;
                    bitmapDownloader.downloadBitmap(src, context.getFilesDir().getAbsolutePath(), imageName, new BitmapDownloader.DownloadCallBack() {
                        @Override
                        public void onSuccess() {
                            // Settings are stored only after the image has been saved, so display
                            // turns on only once the file exists. On failure nothing is stored and
                            // the saved src still differs, so the next parse tries again.
                            editor.putBoolean("display",true);
                            editor.putString("mode",mode);
                            editor.putInt("duration",duration);
                            editor.putInt("priority",priority);
                            editor.putString("orientation",orientation);
                            editor.putString("imageName", finalImageName);
                            editor.putString("type",type);
                            editor.putFloat("ratio",ratio);
                            editor.putString("link",link);
                            editor.putString("src",finalSrc);
                            editor.apply();
                        }
    
                        @Override
                        public void onFail(Exception e) {
                        }
                    });
                } else if(type.startsWith("video") && type.endsWith("mp4")) {
                    final String finalSrc = src;
                    FinalHttp finalHttp = new FinalHttp();
                    // Stored in the app's files folder under the MD5 of the URL plus .mp4.
                    final String videoPath = context.getFilesDir().getAbsolutePath()+File.separator+Md5Util.stringToMD5(src)+".mp4";
                    finalHttp.download(src, videoPath, new AjaxCallBack<File>(){
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(File file) {
                           super.onSuccess(file);
    
                            // Same keys as the image branch, but videoPath is written instead of
                            // imageName. An imageName saved by an earlier config is not cleared.
                            editor.putBoolean("display",true);
                            editor.putString("mode",mode);
                            editor.putInt("duration",duration);
                            editor.putInt("priority",priority);
                            editor.putString("orientation",orientation);
                            editor.putString("videoPath", videoPath);
                            editor.putString("type",type);
                            editor.putFloat("ratio",ratio);
                            editor.putString("link",link);
                            editor.putString("src",finalSrc);
                            editor.apply();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo, String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                        }
                    });
                }
            }
        }
    }

    public static void closeLauncherAd(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_LAUNCHER_CONFIG,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only display is cleared; the other keys, including src, stay. A later config with the
        // same URL therefore does not turn display back on.
        editor.putBoolean("display",false);
        editor.apply();
    }
}
