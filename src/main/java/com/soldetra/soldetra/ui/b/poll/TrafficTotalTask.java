package com.soldetra.soldetra.ui.b.poll;

import android.os.AsyncTask;

import com.soldetra.soldetra.ui.wifiinfo.WifiInfoView;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.lang.ref.WeakReference;

/**
 * Polls the usage summary about once a second and publishes element 5 to the view until the task
 * is cancelled.
 */
public class TrafficTotalTask extends AsyncTask<Void, Long, Void> {

    private WeakReference<WifiInfoView> listenerRef;

    private boolean mCanceled = false;

    public TrafficTotalTask(WifiInfoView listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mCanceled = false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            long[] summary = WifiStatistic.getInstance().getUsageSummary(null);
            if (summary == null) {
                // A null summary still produces a tick, reported as 0.
                summary = new long[]{0, 0, 0, 0, 0, 0};
            }

            publishProgress(summary[5]);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt alone does not stop polling. The loop exits only once the task is
                // cancelled.
                if (isCancelled()) {
                    break;
                }
            }
        }
        return null;
    }

    @Override
    protected void onCancelled(Void result) {
        super.onCancelled(result);
        mCanceled = true;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The view is held weakly, so ticks that arrive after it is collected, or after the task is
        // cancelled, are dropped.
        WifiInfoView listener = listenerRef.get();
        if (listener != null && !isCancelled()) {
            listener.showMobileDataUsage(values[0]);
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
