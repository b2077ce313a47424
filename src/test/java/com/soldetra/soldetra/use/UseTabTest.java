package com.soldetra.soldetra.use;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.wifi.WifiBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.preferences.LanPreferences;
import com.soldetra.stubs.PortalStub;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the Use tab's layouts and progress steps follow the connection; re-check, logout, favourite, LAN mark.
 */
public class UseTabTest extends UseBase {

    private final PortalStub portal = new PortalStub();
    private MainActivity main;

    @After
    public void stopPortal() {
        portal.stop();
    }

    private void openUseTab() throws Exception {
        pointAt(portal.start(0), "http://test.portal.example/");
        main = startMain();
        main.findViewById(R.id.tab_use_wifi).performClick();
        idle();
    }

    private String state() {
        return ((TextView) main.findViewById(R.id.tv_current_state)).getText().toString();
    }

    private void waitForState(final int label) throws Exception {
        waitFor(main.getString(label), () -> main.getString(label).equals(state()));
    }

    /** The background's web check fires again every few seconds until the tab shows the result. */
    private void checkUntil(final int label) throws Exception {
        final long[] next = {0};
        waitFor(main.getString(label), () -> {
            if (System.currentTimeMillis() > next[0]) {
                WebAuthBroadcasts.sendFire(app);
                next[0] = System.currentTimeMillis() + 1500;
            }
            return main.getString(label).equals(state());
        });
    }

    private boolean shown(int id) {
        return shown(main.findViewById(id));
    }

    @Test
    public void useTabFollowsTheConnection() throws Exception {
        openUseTab();
        assertTrue(shown(R.id.cv_open_self_ap));
        assertFalse(shown(R.id.group_connect_progress));

        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        assertTrue(shown(R.id.group_connect_progress));
        assertFalse(shown(R.id.cv_open_self_ap));
        assertEquals(main.getString(R.string.label_connect_progress_connected), state());
        // the steps still to come show that they wait
        assertEquals(R.drawable.icon_web_login_waiting, shadowOf(((ImageView) main.findViewById(R.id.iv_web_login)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon_check_network_waiting, shadowOf(((ImageView) main.findViewById(R.id.iv_check_network)).getDrawable()).getCreatedFromResId());

        checkUntil(R.string.label_connect_progress_need_web_log_in);
        assertTrue(shown(R.id.btn_manual_web_login));
        assertFalse(shown(R.id.cv_network_good));

        portal.setOnline(true);
        checkUntil(R.string.label_connect_progress_network_good);
        assertTrue(shown(R.id.cv_network_good));
        assertTrue(shown(R.id.btn_show_web_view));

        Button favorite = main.findViewById(R.id.btn_set_favorite);
        assertEquals(main.getString(R.string.btn_use_wifi_set_favorite), favorite.getText().toString());
        favorite.performClick();
        idle();
        assertTrue(WifiHelper.getInstance(app).getWifiStore().findWifi("CoffeeShop").isFavorite());
        assertEquals(main.getString(R.string.btn_use_wifi_unset_favorite), favorite.getText().toString());

        disconnected();
        assertTrue(shown(R.id.cv_open_self_ap));
        assertFalse(shown(R.id.group_connect_progress));
    }

    @Test
    public void aFailedCheckOffersTheLanMarkAndReCheck() throws Exception {
        openUseTab();
        pointAt("http://127.0.0.1:1/", "http://test.portal.example/");
        connectedTo("LabNet", "00:11:22:33:44:05", -50);
        checkUntil(R.string.label_connect_progress_web_log_in_error);
        assertTrue(shown(R.id.btn_check_network));
        assertFalse(shown(R.id.btn_lan_mode));

        WifiBroadcasts.sendNotifyLanWifi(app);
        idle();
        Button lan = main.findViewById(R.id.btn_lan_mode);
        assertTrue(shown(lan));
        lan.performClick();
        assertTrue(LanPreferences.getInstance().contains(app, "LabNet"));
        assertEquals(main.getString(R.string.btn_use_wifi_disable_lan_mode), lan.getText().toString());
        assertFalse(shown(R.id.btn_check_network));
        lan.performClick();
        assertFalse(LanPreferences.getInstance().contains(app, "LabNet"));
        assertTrue(shown(R.id.btn_check_network));

        pointAt(portal.baseUrl(), "http://test.portal.example/");
        portal.setOnline(true);
        main.findViewById(R.id.btn_check_network).performClick();
        idle();
        waitForState(R.string.label_connect_progress_network_good);
        assertTrue(shown(R.id.cv_network_good));
    }

    @Test
    public void logoutOpensThePortalsLogoutPage() throws Exception {
        openUseTab();
        pointAt(portal.baseUrl(), "http://10.254.20.121:8800/");
        connectedTo("BUAA-WiFi", "00:11:22:33:44:06", -50);
        checkUntil(R.string.label_connect_progress_need_web_log_in);
        portal.setOnline(true);
        checkUntil(R.string.label_connect_progress_network_good);
        assertFalse(main.isWebLoginShown());
        main.findViewById(R.id.btn_web_logout).performClick();
        idle();
        assertTrue(main.isWebLoginShown());
    }
}
