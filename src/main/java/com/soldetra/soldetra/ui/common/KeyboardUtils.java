/*
 * Hides or toggles the soft keyboard through InputMethodManager, using either a given view's
 * window token or the activity's focused view.
 */
package com.soldetra.soldetra.ui.common;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    public static void hideSoftInput(View view) {
        Context context = view.getContext();
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips hiding when the input method reports no active view.
        if (inputManager.isActive()) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void hideSoftInputForActivity(@NonNull Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isActive()) {
            View view = activity.getCurrentFocus();
            // With nothing focused, a new unattached View stands in; its window token is null
            // since it is not in any window.
            if (view == null) {
                view = new View(activity);
            }
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Force open/close input methodManager.
     * @param context current application context or android context.
     */
    public static void toggleSoftInput(Context context) {
        // 强制切换软键盘的显示状态
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flips the keyboard between shown and hidden; SHOW_FORCED keeps it open until it is
        // closed explicitly.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

}
