/*
 * Adds a Lavas version token to a user agent string, inside its first bracketed group.
 */
package com.baidu.lavasapp.util;

import android.text.TextUtils;

import com.baidu.lavasapp.LavasVersion;

public class UAFormatUtil {
    /**
     * 对UA进行格式化
     *
     * @param userAgentString 原始的UA串
     */
    public static String format(String userAgentString) {
        if(!TextUtils.isEmpty(userAgentString)){
            int index = userAgentString.indexOf(")");
            // For "Mozilla/5.0 (Linux; Android 9) X", the text before the first ")" does not end
            // with ";". The result is "Mozilla/5.0 (Linux; Android 9; Lavas " + VERSION + ") X". A
            // string with no ")", or one that starts with it, is returned unchanged.
            if (index != -1){
                String uaFirst = userAgentString.substring(0,index);
                String uaLast = userAgentString.substring(index);
                if(!TextUtils.isEmpty(uaFirst) && !TextUtils.isEmpty(uaLast)){
                    if(uaFirst.trim().endsWith(";")){
                        //不需要拼接分号
                        userAgentString = uaFirst+" "+"Lavas "+ LavasVersion.VERSION+uaLast;
                    }else{
                        //拼接分号
                        userAgentString = uaFirst+"; "+"Lavas "+ LavasVersion.VERSION+uaLast;
                    }
                }
            }
        }
        return userAgentString;
    }
}
