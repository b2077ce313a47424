package com.soldetra.soldetra.main;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.soldetra.release.R;
import com.soldetra.soldetra.task.StatusSyncTask;
import com.soldetra.soldetra.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the card at the top of the main screen: mobile data with today's usage, the connected Wi-Fi with its
 * signal, and disconnecting from it.
 */
public class ConnectionCardTest extends MainScreenBase {

    private static final long MB = 1024 * 1024;

    @Test
    public void theCardShowsUsageAndTheConnectionAndDisconnects() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        final MainActivity main = screen.get();
        // a new install: 3 MB of mobile data since the status task's first sample
        mobileDataUsed(1000);
        mobileDataUsed(1000 + 3 * MB);

        assertEquals(main.getString(R.string.label_select_wifi_using_mobile_data), text(main, R.id.tv_status_without_wifi));
        waitFor("today's mobile data", () -> text(main, R.id.tv_info_without_wifi)
                .equals(main.getString(R.string.label_select_wifi_mobile_data_info, "3.00MB")));
        // the app is paused, which saves the statistic, and comes back; 2 MB more add to today's 3 MB
        screen.pause().resume();
        idle();
        mobileDataUsed(1000 + 5 * MB);
        waitFor("today's mobile data after a pause", () -> text(main, R.id.tv_info_without_wifi)
                .equals(main.getString(R.string.label_select_wifi_mobile_data_info, "5.00MB")));

        tapRow((RecyclerView) main.findViewById(R.id.rv_recommend_wifi), "CoffeeShop");
        int network = shadowOf(wifi).getLastEnabledNetwork().first;
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        new StatusSyncTask(app).execute(); // the status task's tick on the new Wi-Fi keeps the unsaved 2 MB
        assertEquals(View.VISIBLE, main.findViewById(R.id.group_info_with_wifi).getVisibility());
        assertEquals("CoffeeShop", text(main, R.id.tv_ssid));
        ImageView level = main.findViewById(R.id.iv_level);
        assertEquals(R.drawable.icon_wifi_4_large, shadowOf(level.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.group_disconnect_wifi).performClick();
        idle();
        assertFalse(shadowOf(wifi).isNetworkEnabled(network));
        assertEquals(View.GONE, main.findViewById(R.id.group_info_with_wifi).getVisibility());
        assertEquals(main.getString(R.string.label_select_wifi_no_network), text(main, R.id.tv_status_without_wifi));

        // back on mobile data, the usage line follows today's usage again
        backOnMobileData();
        mobileDataUsed(1000 + 7 * MB);
        assertEquals(main.getString(R.string.label_select_wifi_using_mobile_data), text(main, R.id.tv_status_without_wifi));
        waitFor("today's mobile data after Wi-Fi", () -> text(main, R.id.tv_info_without_wifi)
                .equals(main.getString(R.string.label_select_wifi_mobile_data_info, "7.00MB")));

        // the host's supplicant has left the network too; the system rebuilds the main screen (a configuration
        // change), and the old card's usage poll ends with the old card
        WifiInfo left = ShadowWifiInfo.newInstance();
        shadowOf(left).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(left);
        screen.recreate();
        idle();
        final MainActivity rebuilt = screen.get();
        waitFor("today's mobile data on the rebuilt card", () -> text(rebuilt, R.id.tv_info_without_wifi)
                .equals(rebuilt.getString(R.string.label_select_wifi_mobile_data_info, "7.00MB")));
    }

    /** The host's mobile-data counter stands at bytes when the background service's status task samples it. */
    private void mobileDataUsed(long bytes) {
        ShadowTrafficStats.setMobileRxBytes((int) bytes);
        ShadowTrafficStats.setMobileTxBytes(0);
        new StatusSyncTask(app).execute();
    }

    /** The host drops Wi-Fi and uses mobile data again. */
    private void backOnMobileData() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                true, NetworkInfo.State.CONNECTED);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, lost);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, lost);
        app.sendBroadcast(intent);
        idle();
    }
}
