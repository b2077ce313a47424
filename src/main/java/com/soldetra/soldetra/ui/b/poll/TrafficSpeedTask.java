/*
 * Polls the usage summary about once a second on a background thread and publishes how far element
 * 5 has grown since the task started, so the view receives a running difference rather than a raw
 * total. The first reading, or zero when that reading is null, becomes the baseline.
 */
package com.soldetra.soldetra.ui.b.poll;

import android.os.AsyncTask;

import com.soldetra.soldetra.ui.wifiinfo.WifiInfoView;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.lang.ref.WeakReference;

public class TrafficSpeedTask extends AsyncTask<Void, Long, Void> {

    private WeakReference<WifiInfoView> listenerRef;

    private boolean mCanceled = false;
    private long baselineBytes;

    public TrafficSpeedTask(WifiInfoView listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        long[] summary = WifiStatistic.getInstance().getUsageSummary(null);
        if (summary == null) {
            summary = new long[]{0, 0, 0, 0, 0, 0};
        }
        baselineBytes = summary[5];

        while (!isCancelled()) {
            long[] now = WifiStatistic.getInstance().getUsageSummary(null);
            // A null reading falls back to the baseline and so publishes 0 for that tick; with a
            // baseline of 1000 and a reading of 1500, 500 is published.
            long thisValue = now == null ? baselineBytes : now[5];

            publishProgress(thisValue - baselineBytes);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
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
        super.onProgressUpdate(values);
        // Updates are dropped once the weakly held view is collected or the task is cancelled.
        WifiInfoView listener = listenerRef.get();
        if (listener != null && !isCancelled()) {
            listener.showSelfApDataUsage(values[0]);
        }
    }
}
