/*
 * Computes MD5 digests of strings and files and renders them as lowercase hex, returning null when
 * hashing or reading fails.
 */
package com.baidu.lavasapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String stringToMD5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes keeps the digest independent of the platform's default
            // charset.
            return toHex(digest.digest(string.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 文件的md5，小写十六进制；读取失败时返回null
    public static String getFileMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 8 KiB chunks, so memory use does not grow with file size.
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff reads the byte as 0 to 255 and %02x pads to two digits: byte -1
            // gives "ff", byte 10 gives "0a", and a 16-byte digest becomes 32 characters.
            stringBuilder.append(String.format("%02x", b & 0xff));
        }
        return stringBuilder.toString();
    }
}
