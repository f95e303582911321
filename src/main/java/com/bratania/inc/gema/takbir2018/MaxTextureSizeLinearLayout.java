/*
 * A LinearLayout that reads the canvas's largest bitmap width and height into TextureLimits during
 * its first draw, then stops drawing itself.
 */
package com.bratania.inc.gema.takbir2018;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout normally skips onDraw, so this is needed for the measurement to run at all.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Set after the first draw whether or not it was hardware accelerated, so limits are
        // recorded only if that one draw was accelerated.
        setWillNotDraw(true);
    }

}
