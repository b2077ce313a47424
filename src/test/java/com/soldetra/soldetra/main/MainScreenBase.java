package com.soldetra.soldetra.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.temp.TempWifiManager;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiStatistic;

import org.junit.Before;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for the main screen's Wi-Fi list and card: reading the rows a list shows and tapping one.
 */
abstract class MainScreenBase extends AppTest {

    /**
     * The host starts on mobile data with Wi-Fi on and not connected (its connectivity state is static and may be
     * left from an earlier test), AsyncTasks run one after another as on a device but not behind an earlier test's
     * tasks, and the app's singletons that hold the host's Wi-Fi or preferences start afresh.
     */
    @Before
    public void freshSingletons() throws Exception {
        ShadowConnectivityManager.reset();
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        setStatic(WifiStatistic.class, "instance", null);
        WifiAutoConnectManager.release();
        TempWifiManager.reset();
        AuthManager.shutdown();
        setStatic(AppPrefs.class, "instance", null);
        setStatic(ToastUtils.class, "instance", null);
    }

    /** The texts of the list's rows as laid out: the SSID of a network row, else the row's first text. */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView ssid = row.findViewById(R.id.tv_ssid);
            TextView more = row.findViewById(R.id.tv_show_recommend_wifi);
            rows.add(ssid != null ? ssid.getText().toString() : more != null ? more.getText().toString() : "");
        }
        return rows;
    }

    static void tapRow(RecyclerView list, String ssid) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_ssid);
            if (text != null && ssid.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + ssid + " in " + rows(list));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Moves the host's clock on, running what falls due (the app drops clicks within 300 ms of start). */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
