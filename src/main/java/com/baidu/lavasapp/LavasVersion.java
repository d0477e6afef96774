package com.baidu.lavasapp;

/**
 * 管理Lavas SDK相关版本号
 */
public class LavasVersion {
    /**
     * Lavas SDK版本号
     */
    public static String VERSION = "1.0";
}
