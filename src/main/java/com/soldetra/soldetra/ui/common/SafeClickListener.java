/*
 * Click listener for both dialog buttons and views that drops clicks ClickGuard reports as too
 * fast. For the rest, onClick() runs unless shouldIgnore() returns true, and afterClick() runs
 * either way.
 */
package com.soldetra.soldetra.ui.common;

import android.content.DialogInterface;
import android.view.View;

public abstract class SafeClickListener implements DialogInterface.OnClickListener, View.OnClickListener {

    private final String TAG = "U9OnClickListener";

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!ClickGuard.isFastDoubleClick()) {
            if (!shouldIgnore()) onClick();
            afterClick();
        }
    }

    @Override
    public void onClick(View v) {
        if (!ClickGuard.isFastDoubleClick()) {
            // Set before onClick() so that subclasses can read the clicked view.
            view = v;
            if (!shouldIgnore()) onClick();
            afterClick();
        }
    }

    protected View view;

    public abstract void onClick();

    public boolean shouldIgnore() {
        return false;
    }

    public void afterClick() {
    }
}
