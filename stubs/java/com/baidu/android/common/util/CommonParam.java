/*
 * Stand-in for the device-id library's CommonParam, which can't be had here: a stable id derived
 * from the device's ANDROID_ID, with only the member that the app calls.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class CommonParam {

    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString().replace("-", "").toUpperCase();
    }
}
