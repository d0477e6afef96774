/*
 * Routes the Back key to a registered listener instead of normal dispatch. Once
 * setBackButtonListener has been given a non-null listener, every Back key event is consumed here.
 * All other keys, and all keys when no listener is set, go through the usual RelativeLayout
 * dispatch.
 */
package com.baidu.lavasapp.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class BackPressRelativeLayout extends RelativeLayout{

    private BackButtonListener mListener;

    public BackPressRelativeLayout(Context context) {
        super(context);
    }

    public BackPressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackPressRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        // Both the down and the up event return true, so nothing below this layout sees the Back
        // key while a listener is set.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && mListener != null) {
            // 一次按键只回调一次：按下时不处理，抬起时回调
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mListener.onBackButtonPressed();
            }
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    public void setBackButtonListener(BackButtonListener listener) {
        this.mListener = listener;
    }

    public interface BackButtonListener {
        void onBackButtonPressed();
    }
}
