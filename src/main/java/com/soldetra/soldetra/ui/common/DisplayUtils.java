/*
 * Static helpers for screen metrics: screen size and navigation bar height are looked up once and
 * cached in static fields, while density is read from the system resources on every call.
 */
package com.soldetra.soldetra.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

    private static Point screenSize;

    public static Point getScreenSize(Context context) {
        // Measured once from whichever context calls first; later calls return that same Point
        // object, so a caller that changes it changes it for everyone.
        if (screenSize == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            screenSize = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                display.getSize(screenSize);
            } else {
                int width = display.getWidth();
                int height = display.getHeight();
                screenSize.set(width, height);
            }
        }
        return screenSize;
    }

    private static int statusBarHeight = 0;

    private static int navigationBarHeight = 0;

    public static int getNavigationBarHeight(Context context) {
        // Zero doubles as "not yet looked up", so if the platform has no such dimen the lookup
        // repeats on every call and 0 is returned.
        if (navigationBarHeight == 0) {
            int resId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resId > 0) {
                navigationBarHeight = context.getResources().getDimensionPixelSize(resId);
            }
        }
        return navigationBarHeight;
    }

    public static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dp * getDensity() + 0.5F);
    }
}
