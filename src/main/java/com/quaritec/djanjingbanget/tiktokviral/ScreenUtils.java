/*
 * Gives screen facts from the context's resources: a tablet test on the smallest width in dp, and
 * the current width in pixels.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Tablets are screens whose smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // Depends on the current orientation, unlike the smallest width.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
