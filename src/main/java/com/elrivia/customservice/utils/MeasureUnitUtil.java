/*
 * Scales a dp value by the screen density: for example, 16 dp at density 2.0 gives 32.0 px, left
 * unrounded.
 */
package com.elrivia.customservice.utils;

import android.content.Context;

public class MeasureUnitUtil {

    /**
     * dp 转 px
     */
    public static float dip2px(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }
}
