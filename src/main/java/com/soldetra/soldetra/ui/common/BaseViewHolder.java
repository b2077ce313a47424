/*
 * A RecyclerView.ViewHolder base that looks up child views inside its item view, with a generic
 * helper that hands back the result already cast to the caller's view type.
 */
package com.soldetra.soldetra.ui.common;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    protected View findViewById(@IdRes int id) {
        if (null == this.itemView) {
            throw new RuntimeException("The fragment root view has not initialized");
        }

        return this.itemView.findViewById(id);
    }

    /**
     * The cast is unchecked: asking for the wrong view type fails with ClassCastException where
     * the caller assigns the result, and a missing id yields null.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findById(@IdRes int id) {
        return (T) findViewById(id);
    }
}
