package com.soldetra.soldetra.ui.widget;

import android.view.View;

/**
 * Gives a view a "height" property for ObjectAnimator: it reads and sets the layout height.
 */
public class AnimViewWrapper {
    private View target;

    public AnimViewWrapper(View target) {
        this.target = target;
    }

    public int getHeight() {
        return target.getLayoutParams().height;
    }

    public void setHeight(int height) {
        target.getLayoutParams().height = height;
        target.requestLayout();
    }
}
