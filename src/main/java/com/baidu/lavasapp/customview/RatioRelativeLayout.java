/*
 * Sizes a RelativeLayout so its height follows its width by a ratio read from XML attributes, both
 * parts defaulting to 1; the width part can be changed at run time.
 */
package com.baidu.lavasapp.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.baidu.lavasapp.R;

public class RatioRelativeLayout extends RelativeLayout{


    private float mWidthRatio = 1;
    private float mHeightRatio = 1;
    public RatioRelativeLayout(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioRelativeLayout);
        mWidthRatio = a.getFloat(R.styleable.RatioRelativeLayout_rWidthRatio, 1);
        mHeightRatio = a.getFloat(R.styleable.RatioRelativeLayout_rHeightRatio, 1);
        a.recycle();
    }

    public RatioRelativeLayout(Context context){
        this(context,null);
    }

    public RatioRelativeLayout(Context context,AttributeSet attrs){
        this(context,attrs,0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec); // 父布局给出的宽度
        // For example, a width of 1080 with width ratio 16 and height ratio 9 gives 1080 * 9 / 16
        // = 607.5, which the int cast truncates to 607.
        int height = (int) (width * mHeightRatio / mWidthRatio); // 高度根据使用比例获取

        setMeasuredDimension(getPaddingLeft() + width + getPaddingRight(), getPaddingTop() + height + getPaddingBottom());
        // The layout measures its children against an exact height equal to the computed value,
        // whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }


    /**
     * 改变宽高比中的宽度比例
     *
     * @param ratio 宽度比例
     */
    public void setWidthRatio(float ratio) {
        this.mWidthRatio = ratio;
        // requestLayout makes onMeasure run again so the new ratio takes effect. The height ratio
        // has no setter and keeps its XML value.
        requestLayout();
    }
}
