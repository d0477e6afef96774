/*
 * Keeps the width the parent gives and derives the height from a width:height ratio read from XML
 * attributes or changed later through the setter.
 */
package com.baidu.lavasapp.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.baidu.lavasapp.R;

public class RatioImageView extends ImageView {

    /**
     * Both ratio parts default to 1, so the view is square unless an attribute or the setter
     * changes them.
     */
    private float mWidthRatio = 1;
    private float mHeightRatio = 1;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioImageView);
        mWidthRatio = a.getFloat(R.styleable.RatioImageView_iWidthRatio, 1);
        mHeightRatio = a.getFloat(R.styleable.RatioImageView_iHeightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Example: a measured width of 300 px with a 3:1 ratio gives 300 * 1 / 3 = 100 px height.
        setMeasuredDimension(width, (int) (width * mHeightRatio / mWidthRatio)); // 高度按宽高比得出
    }

    /**
     * 改变宽高比中的宽度比例
     *
     * @param ratio 宽度比例
     */
    public void setWidthRatio(float ratio) {
        this.mWidthRatio = ratio;
        // requestLayout makes onMeasure run again with the new ratio.
        requestLayout();
    }
}
