package com.soldetra.soldetra.ui.common;

import android.os.SystemClock;

public class ClickGuard {
    /**
     * Static and shared by every caller. An accepted click anywhere blocks clicks everywhere for
     * 300 ms.
     */
    private static long lastClickTime;

    /**
     * 是否为过快的重复点击
     *
     * @return true if called again within 300 ms of the last accepted click,
     *         false otherwise (the click time is then recorded)
     */
    public synchronized static boolean isFastDoubleClick() {
        boolean isFastDouble = false;
        long time = SystemClock.elapsedRealtime();
        long timeD = time - lastClickTime;
        // elapsedRealtime is monotonic, so the 0 lower bound only matters for the initial
        // lastClickTime of 0.
        if (0 <= timeD && timeD < 300L) {
            isFastDouble = true;
        } else {
            lastClickTime = time;
            isFastDouble = false;
        }

        return isFastDouble;
    }

}
