/*
 * Reads, at construction, which side drives the size, then in onMeasure passes that side's measure
 * spec to RelativeLayout for both dimensions. The one- and two-argument constructors pass null
 * attributes and style 0 down to the three-argument one, which does the reading.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.soldetra.soldetra.ResourceIds;

/**
 * RelativeLayout measured as a square: the reference side's spec is given for both width and height.
 */
public final class SquareLayout extends RelativeLayout {
    private static final int REFERENCE_WIDTH = 0;
    private static final int REFERENCE_HEIGHT = 1;

    /**
     * Holds 0 (REFERENCE_WIDTH) or 1 (REFERENCE_HEIGHT), read from index 0 of the SquareLayout
     * styleable; it defaults to width when the attribute is absent or attrs is null.
     */
    private int mReferenceSide;

    public SquareLayout(Context context) {
        this(context, null);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SquareLayout);
        // The value is read before recycle, because the TypedArray must not be used after it is
        // returned.
        mReferenceSide = a.getInt(0, REFERENCE_WIDTH);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (mReferenceSide) {
            case REFERENCE_WIDTH:
                // force height to equal width
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case REFERENCE_HEIGHT:
                // force width to equal height
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
            default:
                break;
        }
    }
}
