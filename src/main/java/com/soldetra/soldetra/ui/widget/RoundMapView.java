/*
 * Clips a map view to a rectangle with its top two corners rounded by 4 dp and its bottom corners
 * square. The clip path is built once, from the size at the first draw, and reused on every later
 * draw.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.MapView;
import com.soldetra.soldetra.ui.common.DisplayUtils;

/**
 * 圆角地图
 */

public class RoundMapView extends MapView {
    private Path mPath;
    private float mRadius = DisplayUtils.dp2px(4);
    /**
     * Eight values form x/y radius pairs for the top-left, top-right, bottom-right and bottom-left
     * corners. mRadius is declared above, so it is already set when this array is filled.
     */
    private float[] rids = {mRadius, mRadius, mRadius, mRadius, 0, 0, 0, 0};

    public RoundMapView(Context context) {
        super(context);
    }

    public RoundMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RoundMapView(Context context, AMapOptions aMapOptions) {
        super(context, aMapOptions);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built on the first draw, when getWidth and getHeight already hold the laid-out size.
        if (mPath == null) {
            mPath = new Path();
            int w = getWidth();
            int h = getHeight();
            RectF roundRect = new RectF(0, 0, w, h);
            mPath.addRoundRect(roundRect, rids, Path.Direction.CW);
        }
        // Clipping before super.onDraw makes the map content draw only inside the rounded shape.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
