/*
 * Holds the autofit values read from XML and converts them in place with
 * AutoFitHelper.getDistanceX, using afTotalWidth as the first argument. Callers set defaults
 * first, then call parseAttrs, then initAttrs. The has* flags record which attributes the XML
 * actually gave.
 */
package com.youku.shamigui.view.userdraw;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.youku.shamigui.R;
import com.youku.shamigui.ui.util.helper.AutoFitHelper;

/**
 * used for I set autofit from xml file,
 * 因为AutoFitFrameLayout和AutoFitTextView有相同的属性和操作代码，
 * 所以提取出此类
 */
public class AutoFitAttrs {
    /**
     * Passed as the first argument of every conversion in initAttrs; it stays 0 when the XML omits
     * it.
     */
    public float afTotalWidth = 0;
    public float afWidth = 0;
    public float afHeight = 0;
    public float afX = 0;
    public float afY = 0;
    public float afTextSize = -1;

    /**
     * 以下属性是用来代表，有没有在layout.xml里面设置对应的属性
     */
    public boolean hasX = false;
    public boolean hasY = false;
    public boolean hasWidth = false;
    public boolean hasHeiht = false;
    public boolean hasTextSize = false;


    public AutoFitAttrs() {

    }

    /**
     * Parses with no defaults set, so a missing width, height, x or y falls back to 0 and a
     * missing text size falls back to -1.
     */
    public AutoFitAttrs(Context context, AttributeSet attrs) {
        this.parseAttrs(context, attrs);
        this.initAttrs();
    }

    public AutoFitAttrs setDefaultWidth(int width) {
        afWidth = width;
        return this;
    }

    public AutoFitAttrs setDefaultHeight(int height) {
        afHeight = height;
        return this;
    }

    /**
     * Any setDefault* call must come before parseAttrs, because parseAttrs uses the current field
     * value as the fallback for a missing attribute.
     */
    public AutoFitAttrs setDefaultTextSize(int size) {
        afTextSize = size;
        return this;
    }

    /**
     * Reads the AutoFit attributes declared in R.styleable.AutoFit. A missing attribute keeps the
     * field's current value, which is why defaults are set before this call.
     */
    public AutoFitAttrs parseAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoFit);
        afTotalWidth = ta.getFloat(R.styleable.AutoFit_afTotalWidth, afTotalWidth);
        afWidth = ta.getFloat(R.styleable.AutoFit_afWidth, afWidth);
        // hasValue is used so that an attribute written with the same value as the default still
        // counts as set.
        hasWidth = ta.hasValue(R.styleable.AutoFit_afWidth);
        afHeight = ta.getFloat(R.styleable.AutoFit_afHeight, afHeight);
        hasHeiht = ta.hasValue(R.styleable.AutoFit_afHeight);
        afX = ta.getFloat(R.styleable.AutoFit_afX, afX);
        hasX = ta.hasValue(R.styleable.AutoFit_afX);
        afY = ta.getFloat(R.styleable.AutoFit_afY, afY);
        hasY = ta.hasValue(R.styleable.AutoFit_afY);
        afTextSize = ta.getFloat(R.styleable.AutoFit_afTextSize, afTextSize);
        ta.recycle();
        return this;
    }

    /**
     * Converts only when totalWidth is 0 or more. The result is rounded by adding 0.5 and
     * truncating: 12.6 becomes 13, and -0.7 becomes 0.
     */
    private float computeEM0(float totalWidth, float val) {
        if(totalWidth >= 0) {
            totalWidth = AutoFitHelper.getDistanceX(totalWidth, val);
            totalWidth = (int) (totalWidth + 0.5f);
        }
        return totalWidth;
    }

    private float computeFloat(float totalWidth, float val) {
        return AutoFitHelper.getDistanceX(totalWidth, val);
    }

    private int computeInt(float totalWidth, float val) {
        return (int) (AutoFitHelper.getDistanceX(totalWidth, val) + 0.5f);
    }

    /**
     * Overwrites each field with its converted value, so it must run exactly once, after
     * parseAttrs; a second call would convert already converted numbers. X and y are rounded to
     * whole pixels, while the text size keeps its fraction.
     */
    public AutoFitAttrs initAttrs() {
        afWidth = computeEM0(afTotalWidth, afWidth);
        afHeight = computeEM0(afTotalWidth, afHeight);
        afX = computeInt(afTotalWidth, afX);
        afY = computeInt(afTotalWidth, afY);
        afTextSize = computeFloat(afTotalWidth, afTextSize);
        return this;
    }
}
