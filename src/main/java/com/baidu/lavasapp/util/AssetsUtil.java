/*
 * Reads an asset file fully into a String, returning null when the asset can't be opened or read.
 */
package com.baidu.lavasapp.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtil {

    public static String loadAssetFileContent(Context aContext, String aFileName) {
        String assetFileContent = null;
        try {
            InputStream is = aContext.getAssets().open(aFileName);
            assetFileContent = AssetsUtil.convertStreamToString(is);
            is.close();
        } catch (IOException e) {
            // nop
        }
        return assetFileContent;
    }
    /**
     * Copies the stream into memory in 1 KB chunks and decodes it with the platform default
     * charset. Read errors are swallowed, so a failed read returns whatever bytes arrived before
     * it. The caller still owns and closes aInput.
     */
    public static  String convertStreamToString(InputStream aInput) throws IOException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = aInput.read(buffer)) != -1) {
                ba.write(buffer, 0 , len);
            }
        } catch (IOException e) {
            // nop
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ba.close();
        }
        return ba.toString();
    }


}
