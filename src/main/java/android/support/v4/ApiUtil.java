/*
 * Returns true when the device's API level is M (23) or higher.
 */
package android.support.v4;

import android.os.Build;

public class ApiUtil {

    public static boolean shouldCheckPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
