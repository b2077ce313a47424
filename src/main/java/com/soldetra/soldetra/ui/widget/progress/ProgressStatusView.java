/*
 * An ImageView that shows one of five states. In progress it shows a rotating icon; idle shows
 * nothing; finished, info and error each show their own still icon. setStatus reacts only to a
 * change of status. Entering progress builds a rotation animator on the view if needed and starts
 * it, and every other state ends that animator before changing the image. mStatus starts as idle
 * and no image is set at construction, which is what idle shows.
 */
package com.soldetra.soldetra.ui.widget.progress;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.soldetra.release.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 简单常用的进度条
 */

public class ProgressStatusView extends ImageView {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_INFO = 3;
    public static final int STATUS_ERROR = 4;
    private static final int DEFAULT_PROGRESS_DURATION = 1000;
    private ObjectAnimator mAnimProgress;
    /**
     * Mirrors whether the spin is running; only the progress branch sets it to true.
     */
    private boolean mProgressing = false;
    private int mStatus = STATUS_IDLE;

    public ProgressStatusView(Context context) {
        this(context, null);
    }

    public ProgressStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setStatus(@ProgressStatusView.Status int status) {
        // A repeated status is ignored, and an int outside the five constants is stored but hits
        // no case.
        if (mStatus != status) {
            mStatus = status;
            switch (status) {
                case STATUS_IDLE:
                    if (mAnimProgress != null) {
                        // end() stops the endless rotation at its end value of 360, which looks
                        // like 0, so later icons are not left tilted.
                        mAnimProgress.end();
                    }
                    mProgressing = false;
                    // Clearing the image leaves the view empty in the idle state.
                    setImageBitmap(null);
                    break;
                case STATUS_PROGRESS:
                    // The animator is rebuilt when it does not exist yet or when it no longer has
                    // a target view.
                    if (mAnimProgress == null || mAnimProgress.getTarget() == null) {
                        initProgressAnim();
                    }
                    // The icon is set before the animator starts, so the spinning image is the
                    // progressing icon.
                    setImageResource(R.drawable.icon_connect_progressing);
                    mProgressing = true;
                    mAnimProgress.start();
                    break;
                case STATUS_FINISH:
                    if (mAnimProgress != null) {
                        mAnimProgress.end();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_connect_progress_finish);
                    break;
                // Error, like finish and info, stops the spin before showing its still icon.
                case STATUS_ERROR:
                    if (mAnimProgress != null) {
                        mAnimProgress.end();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_connect_progress_error);
                    break;
                case STATUS_INFO:
                    if (mAnimProgress != null) {
                        mAnimProgress.end();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_connect_progress_info);
                    break;
            }
        }
    }

    private boolean isProgressing() {
        return mProgressing;
    }

    // 初始化动画
    private void initProgressAnim() {
        // Animates the rotation property from 0 to 360 in 1000 ms at constant speed and repeats
        // without end, giving one turn per second until end() is called.
        mAnimProgress = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimProgress.setDuration(DEFAULT_PROGRESS_DURATION);
        mAnimProgress.setInterpolator(new LinearInterpolator());
        mAnimProgress.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @IntDef({STATUS_IDLE, STATUS_PROGRESS, STATUS_FINISH, STATUS_INFO, STATUS_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }
}
