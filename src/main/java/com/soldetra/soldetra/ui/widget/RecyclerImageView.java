/*
 * When the view leaves its window, it takes its current drawable as a BitmapDrawable, recycles
 * that bitmap if it has not been recycled yet, and then asks the runtime to collect garbage. After
 * this, anything else holding the same bitmap will find it recycled.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 当ImageView退出窗口的时候，回收bitmap
 */
public class RecyclerImageView extends ImageView {
    public RecyclerImageView(Context context) {
        super(context);
    }

    public RecyclerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cast expects a BitmapDrawable; a null drawable passes through and is skipped in
        // recycleBitmapDrawable.
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        recycleBitmapDrawable(drawable);
    }

    /**
     * 回收BitmapDrawable
     */
    private static void recycleBitmapDrawable(BitmapDrawable drawable) {
        if (drawable != null) {
            recycleBitmap(drawable.getBitmap());
        }
        // Requested even when there was no drawable to recycle.
        System.gc();
    }

    /**
     * 回收bitmap
     */
    private static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check keeps a bitmap that was already released from being recycled a
        // second time.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
