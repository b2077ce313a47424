/*
 * An ImageView that shows waiting, checking or finished by swapping icons, and spins itself while
 * checking. setStatus acts only on a change of status. Entering progress builds a rotation
 * animator on the view if needed and starts it; the other states end it before showing their icon.
 * mStatus starts as wait and the constructor already shows the waiting icon, so a first
 * setStatus(STATUS_WAIT) changes nothing yet the screen matches.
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
 * 检测网络的时候的Progress View
 */

public class ProgressCheckNetworkView extends ImageView {
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    private static final int DEFAULT_PROGRESS_DURATION = 1000;
    private ObjectAnimator mAnimProgress;
    /**
     * True only between entering progress and leaving it for wait or finish.
     */
    private boolean mProgressing = false;
    /**
     * The waiting image is set at construction to match.
     */
    private int mStatus = STATUS_WAIT;

    public ProgressCheckNetworkView(Context context) {
        this(context, null);
    }

    public ProgressCheckNetworkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCheckNetworkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.icon_check_network_waiting);
    }

    public void setStatus(@Status int status) {
        // A repeat of the current status is ignored, so a second progress call does not restart
        // the spin. The IntDef check runs only at build time, so any other int is stored but
        // matches no case and leaves the screen as it was.
        if (mStatus != status) {
            mStatus = status;
            switch (status) {
                case STATUS_WAIT:
                    if (mAnimProgress != null) {
                        // end() stops the endless spin and jumps rotation to its end value of 360,
                        // which looks the same as 0, so the icon is left upright.
                        mAnimProgress.end();
                    }
                    setImageResource(R.drawable.icon_check_network_waiting);
                    mProgressing = false;
                    break;
                case STATUS_PROGRESS:
                    // The animator is rebuilt when it does not exist yet or when it no longer has
                    // a target view.
                    if (mAnimProgress == null || mAnimProgress.getTarget() == null) {
                        initProgressAnim();
                    }
                    setImageResource(R.drawable.icon_check_network_progress);
                    mProgressing = true;
                    mAnimProgress.start();
                    break;
                case STATUS_FINISH:
                    if (mAnimProgress != null) {
                        mAnimProgress.end();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_check_network_good);
                    break;
            }
        }
    }

    private boolean isProgressing() {
        return mProgressing;
    }

    // 初始化动画
    private void initProgressAnim() {
        // Turns the view's rotation property from 0 to 360 every 1000 ms at constant speed,
        // repeating until end() is called, which is one full turn per second.
        mAnimProgress = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        mAnimProgress.setDuration(DEFAULT_PROGRESS_DURATION);
        mAnimProgress.setInterpolator(new LinearInterpolator());
        mAnimProgress.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @IntDef({STATUS_WAIT, STATUS_PROGRESS, STATUS_FINISH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }
}
