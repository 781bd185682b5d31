/*
 * Makes the layout draw once, copies the maximum bitmap width and height from a
 * hardware-accelerated canvas into the static BitmapLimits fields, then switches drawing back off.
 */
package com.cyrevik.zad_ssaim;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that stores the maximum bitmap size of its hardware accelerated canvas in BitmapLimits.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout normally skips onDraw, so clearing this flag is what lets the limits be
        // read.
        setWillNotDraw(false);
    }

    @SuppressWarnings("unused")
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @SuppressWarnings("unused")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas.getMaximumBitmapWidth and getMaximumBitmapHeight need API 14 or later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Later frames skip onDraw again.
        setWillNotDraw(true);
    }
}
