/*
 * A TimerTask that, when the timer fires, asks the activity to dismiss its progress dialog. It
 * does so only if the weak reference to that activity has not been cleared. run is called on the
 * Timer's own background thread.
 */
package com.soldetra.soldetra.ui.widget.progress;

import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Progress的过期任务类
 * 时间到达的时候，做移除Progress的操作
 */
public class ProgressExpireTimerTask extends TimerTask {
    private MyBaseFragmentActivity mActivity;
    /**
     * Checked in run to decide whether the activity is still reachable.
     */
    private WeakReference<MyBaseFragmentActivity> activityRef;

    public ProgressExpireTimerTask(MyBaseFragmentActivity activity) {
        this.mActivity = activity;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        final MyBaseFragmentActivity activity = activityRef.get();
        // If the reference has been cleared, the task ends without doing anything.
        if (activity != null) {
            mActivity.dismissProgressDialog();
        }
    }
}
