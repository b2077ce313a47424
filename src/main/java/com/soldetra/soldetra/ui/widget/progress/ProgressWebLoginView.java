/*
 * Shows web-login progress in an ImageView. While working it plays a frame animation from a
 * drawable resource; it shows still icons for waiting, success and info. setStatus reacts only to
 * a change of status. The constructor shows the waiting icon to match the initial wait status, so
 * a first setStatus(STATUS_WAIT) needs no work.
 */
package com.soldetra.soldetra.ui.widget.progress;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.IntDef;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.soldetra.release.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * WebLogin图标
 */

public class ProgressWebLoginView extends ImageView {
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_INFO = 3;
    /**
     * Loaded once from the anim_web_login resource and kept for later entries into progress.
     */
    private AnimationDrawable mAnimProgress;
    private boolean mProgressing = false;
    /**
     * The waiting image is set at construction to match.
     */
    private int mStatus = STATUS_WAIT;

    public ProgressWebLoginView(Context context) {
        this(context, null);
    }

    public ProgressWebLoginView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWebLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageResource(R.drawable.icon_web_login_waiting);
    }

    public void setStatus(@Status int status) {
        // Same-status calls are skipped, and an int outside the four constants is stored without
        // changing the image.
        if (mStatus != status) {
            mStatus = status;
            switch (status) {
                case STATUS_WAIT:
                    // The frame animation is stopped only if it is playing; the waiting icon then
                    // replaces it.
                    if (mAnimProgress != null && mAnimProgress.isRunning()) {
                        mAnimProgress.stop();
                    }
                    setImageResource(R.drawable.icon_web_login_waiting);
                    mProgressing = false;
                    break;
                case STATUS_PROGRESS:
                    if (mAnimProgress == null) {
                        initProgressAnim();
                    }
                    // When the animation is already playing, nothing is redone, so it keeps
                    // running from its current frame.
                    if (!mAnimProgress.isRunning()) {
                        // The AnimationDrawable is set as the image before it starts, so its
                        // frames are what the view displays.
                        setImageDrawable(mAnimProgress);
                        mAnimProgress.start();
                        mProgressing = true;
                        mAnimProgress.start();
                    }
                    break;
                case STATUS_FINISH:
                    if (mAnimProgress != null && mAnimProgress.isRunning()) {
                        mAnimProgress.stop();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_web_login_succeed);
                    break;
                case STATUS_INFO:
                    // Stopping before setImageResource means the info icon replaces an animation
                    // that is no longer running.
                    if (mAnimProgress != null && mAnimProgress.isRunning()) {
                        mAnimProgress.stop();
                    }
                    mProgressing = false;
                    setImageResource(R.drawable.icon_web_login_info);
                    break;
            }
        }
    }

    private boolean isProgressing() {
        return mProgressing;
    }

    // 初始化动画
    private void initProgressAnim() {
        // The cast requires the resource to be a frame animation list; getResources resolves it
        // against the view's context.
        mAnimProgress = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_web_login);
    }

    @IntDef({STATUS_WAIT, STATUS_PROGRESS, STATUS_FINISH, STATUS_INFO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }
}
