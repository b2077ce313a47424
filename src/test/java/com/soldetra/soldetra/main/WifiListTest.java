package com.soldetra.soldetra.main;

import android.net.wifi.WifiConfiguration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the Select tab's Wi-Fi lists from the host's scan, pull to refresh, and the open-Wi-Fi panel.
 */
public class WifiListTest extends MainScreenBase {

    @Test
    public void scanFillsRecommendedAndNearbyLists() throws Exception {
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(office);
        scanResults(scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60),
                scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("Office", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -70),
                scan("Neighbour", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -80));
        MainActivity main = startMain();

        RecyclerView recommended = main.findViewById(R.id.rv_recommend_wifi);
        RecyclerView nearby = main.findViewById(R.id.rv_nearby_wifi);
        // open and saved networks are recommended, the others are nearby
        assertEquals(Arrays.asList("", "CoffeeShop", "Office", "2 networks nearby"), rows(recommended));
        assertEquals(Arrays.asList("HomeNet", "Neighbour"), rows(nearby));

        recommended.getChildAt(3).performClick();
        idle();
        assertEquals(0, main.findViewById(R.id.group_recommend_wifi).getLayoutParams().height);
        main.findViewById(R.id.group_show_recommend_wifi).performClick();
        idle();
        assertEquals(0, main.findViewById(R.id.group_nearby_wifi).getLayoutParams().height);
    }

    @Test
    public void pullToRefreshRescans() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();
        RecyclerView recommended = main.findViewById(R.id.rv_recommend_wifi);
        assertEquals(Arrays.asList("", "CoffeeShop", "0 networks nearby"), rows(recommended));

        shadowOf(wifi).setScanResults(Arrays.asList(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("Library", "00:11:22:33:44:05", "[ESS]", -55)));
        SwipeRefreshLayout refresh = main.findViewById(R.id.sr_recommend_wifi);
        pull(refresh);
        assertTrue(refresh.isRefreshing());
        later(2000);
        assertEquals(Arrays.asList("", "CoffeeShop", "Library", "0 networks nearby"), rows(recommended));
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void connectingToTheFirstNearbyNetworkKeepsTheRecommendedRows() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60),
                scan("Neighbour", "00:11:22:33:44:04", "[WPA2-PSK-CCMP][ESS]", -80));
        MainActivity main = startMain();
        RecyclerView recommended = main.findViewById(R.id.rv_recommend_wifi);
        RecyclerView nearby = main.findViewById(R.id.rv_nearby_wifi);
        assertEquals(Arrays.asList("", "CoffeeShop", "2 networks nearby"), rows(recommended));

        tapRow(nearby, "HomeNet");
        ((android.widget.EditText) lastDialog().findViewById(R.id.et_password)).setText("secret-pass");
        lastDialog().findViewById(R.id.btn_ok).performClick();
        idle();

        // the connecting network leaves the list (it shows in the card); the recommended rows stay
        assertEquals(Arrays.asList("", "CoffeeShop", "1 network nearby"), rows(recommended));
        assertEquals(Collections.singletonList("Neighbour"), rows(nearby));
    }

    @Test
    public void wifiOffShowsTheOpenWifiPanelAndItTurnsWifiOn() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        wifi.setWifiEnabled(false);
        MainActivity main = startMain();
        View panel = main.findViewById(R.id.group_open_wifi);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, panel.getLayoutParams().height);
        assertEquals(0, main.findViewById(R.id.group_wifi_list).getLayoutParams().height);

        later(1000);
        main.findViewById(R.id.cv_open_wifi).performClick();
        waitFor("Wi-Fi on", () -> wifi.isWifiEnabled() && panel.getLayoutParams().height == 0);
        later(1000);
        assertEquals(Arrays.asList("", "CoffeeShop", "0 networks nearby"), rows((RecyclerView) main.findViewById(R.id.rv_recommend_wifi)));
    }

    @Test
    public void emptyScanShowsNoRecommendedNetworks() throws Exception {
        scanResults();
        MainActivity main = startMain();
        assertFalse(main.findViewById(R.id.group_show_recommend_wifi).isEnabled());
        assertEquals(main.getString(R.string.btn_select_wifi_no_recommend_wifi), text(main, R.id.tv_show_recommend_wifi));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.findViewById(R.id.group_nearby_wifi).getLayoutParams().height);
        RecyclerView nearby = main.findViewById(R.id.rv_nearby_wifi);
        rows(nearby);
        assertEquals(1, nearby.getChildCount());
    }

    /**
     * A user's downward drag on the list. The host does not run the spinner's view animation, whose end hands the
     * pull to the list's listener, so that last step is taken here.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        layout.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 1000);
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int y = 60; y <= 850; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 300, 850, 0));
        if (layout.isRefreshing()) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
        idle();
    }
}
