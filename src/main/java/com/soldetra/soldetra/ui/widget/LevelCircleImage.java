/*
 * Draws a gauge of 55 short radial ticks, 5 degrees apart, around the view's centre. The ticks
 * sweep clockwise from -225 to 45 degrees. The first mLevel ticks are coloured on a
 * light-blue-to-darker-blue gradient, and the rest stay grey. setLevel clamps the level and
 * requests a redraw. onMeasure records the width and height that onDraw uses to place each tick at
 * the right edge before it rotates the canvas.
 */
package com.soldetra.soldetra.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆与圆之间的间距：5度
 * 方块的宽度：12dp
 */
public class LevelCircleImage extends View {
    private static final int LINE_WIDTH = 12;
    private static final int RADIUS = 88;
    /**
     * Number of coloured ticks, counted from the start angle; setLevel keeps it within
     * 0..MAX_LEVEL.
     */
    private int mLevel = 0;// 当前网络等级
    public static final int MAX_LEVEL = 55;// 圆边上显示的最大方块数

    private Paint levelPaint;//网络等级画笔
    private Paint bgPaint;//背景画笔
    private static final int STROKE_WIDTH = 2;//画笔线的宽度
    private static final int BG_GREY = 0xFFD4D4D4;//背景圆圈的颜色

    //绿色rgb值的范围
    private static final int GREEN_START = 0x98;
    private static final int GREEN_END = 0x26;
    //蓝色值的范围
    private static final int BLUE_START = 0xEF;
    private static final int BLUE_END = 0x9A;
    //红色值的范围
    private static final int RED_START = 0x2F;
    private static final int RED_END = 0x02;
    private int width, height;//View的宽度和高度
    private static final int START_ANGLE = -225;//开始角度
    private static final int END_ANGLE = 45;//结束角度

    private float mDensity;

    public LevelCircleImage(Context context) {
        super(context);
        // Density must be read before initPaint, because dp2px multiplies by it; with the default
        // of 0 both stroke widths would come out as 0 px.
        mDensity = context.getResources().getDisplayMetrics().density;
        initPaint();
    }

    public LevelCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        initPaint();
    }

    private void initPaint() {
        levelPaint = new Paint();
        levelPaint.setStrokeWidth(dp2px(STROKE_WIDTH));
        levelPaint.setStyle(Paint.Style.STROKE);
        levelPaint.setAntiAlias(true);
        bgPaint = new Paint();
        bgPaint.setStrokeWidth(dp2px(STROKE_WIDTH));
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(BG_GREY);
    }

    //根据当前的网络等级，绘制网络等级line的颜色
    private int getSpeedPaintColor(int level) {
        // Each channel moves linearly from its START to its END value, with integer division
        // truncating. Level 0 gives (0x2F, 0x98, 0xEF). The last drawn level, 54, gives red 47 -
        // 54*45/55 = 47 - 44 = 3, green 152 - 111 = 41 and blue 239 - 83 = 156, so the END values
        // are approached but not reached.
        return Color.argb(255,
                RED_START - level * (RED_START - RED_END) / MAX_LEVEL,
                GREEN_START - level * (GREEN_START - GREEN_END) / MAX_LEVEL,
                BLUE_START - level * (BLUE_START - BLUE_END) / MAX_LEVEL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = width / 2;
        int centerY = height / 2;
        int level = 0;//当前需要开始画的网络等级
        //旋转到开始角度
        canvas.rotate(START_ANGLE, centerX, centerY);
        while (level < MAX_LEVEL) {
            canvas.save();
            // Ticks at or past mLevel are grey, so a level of 0 shows an all-grey ring and 55
            // shows every tick coloured.
            if (level >= mLevel) {
                canvas.drawLine(width - dp2px(LINE_WIDTH), height / 2, width, height / 2,
                        bgPaint);
            } else {
                levelPaint.setColor(getSpeedPaintColor(level));
                canvas.drawLine(width - dp2px(LINE_WIDTH), height / 2, width, height / 2,
                        levelPaint);
            }
            // Rotations add up from one pass to the next, so tick i lands at -225 + 5*i degrees
            // around the centre.
            canvas.rotate(5, centerX, centerY);//旋转5度
            level++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Kept for onDraw; with no minimum size set, the result is the spec's size for AT_MOST and
        // EXACTLY.
        width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    }

    public void setLevel(final int level) {
        // Clamps into 0..MAX_LEVEL, for example 60 becomes 55 and -3 becomes 0; invalidate then
        // schedules onDraw with the new count.
        mLevel = level < 0 ? 0 : level > MAX_LEVEL ? MAX_LEVEL : level;
        invalidate();
    }

    private int dp2px(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 12 dp at density
        // 1.33 gives 15.96 + 0.5, which becomes 16.
        return (int) (dp * mDensity + 0.5f);
    }
}
