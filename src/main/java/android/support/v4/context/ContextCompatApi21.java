/*
 * Loads a drawable by resource id through Context.getDrawable, which needs API level 21 or higher.
 */
package android.support.v4.context;

import android.content.Context;
import android.graphics.drawable.Drawable;

class ContextCompatApi21 {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
