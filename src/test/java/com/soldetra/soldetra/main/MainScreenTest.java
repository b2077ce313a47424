package com.soldetra.soldetra.main;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.AppPrefs;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: the main screen's tabs, drawer, overflow menu, Wi-Fi switch, first-run guides and back key.
 */
public class MainScreenTest extends MainScreenBase {

    @Test
    public void tabsDrawerMenuAndBack() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.viewPager);

        main.findViewById(R.id.tab_use_wifi).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.title_main_use_wifi), text(main, R.id.tv_title));
        main.findViewById(R.id.tab_select_wifi).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(main.getString(R.string.title_main_select_wifi), text(main, R.id.tv_title));

        DrawerLayout drawer = main.findViewById(R.id.group_root);
        main.findViewById(R.id.ib_me).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerVisible(Gravity.START));

        main.findViewById(R.id.ib_menu).performClick();
        idle();
        View menu = main.findViewById(R.id.group_menu_container);
        assertTrue(menu.isShown());
        main.onBackPressed();
        idle();
        assertFalse(menu.isShown());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    /** Runs the drawer's slide to its end (the host draws no frames, which would step it). */
    private static void settle(DrawerLayout drawer) {
        later(1000);
        drawer.computeScroll();
        idle();
    }

    @Test
    public void theWifiSwitchTurnsWifiOffAndOn() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        final MainActivity main = startMain();
        final ToggleButton toggle = main.findViewById(R.id.tb_wifi);
        assertTrue(toggle.isChecked());

        later(1000);
        toggle.performClick();
        waitFor("Wi-Fi off", () -> !wifi.isWifiEnabled() && toggle.isEnabled());
        assertFalse(toggle.isChecked());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.findViewById(R.id.group_open_wifi).getLayoutParams().height);

        later(1000);
        toggle.performClick();
        waitFor("Wi-Fi on", () -> wifi.isWifiEnabled() && toggle.isEnabled());
        assertTrue(toggle.isChecked());
        assertEquals(0, main.findViewById(R.id.group_open_wifi).getLayoutParams().height);
    }

    @Test
    public void firstRunGuidesShowOnce() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();

        View recommendGuide = main.findViewById(R.id.group_guide_recommend_wifi);
        assertEquals(View.VISIBLE, recommendGuide.getVisibility());
        main.findViewById(R.id.btn_known_recommend_wifi).performClick();
        assertEquals(View.GONE, recommendGuide.getVisibility());
        assertTrue(AppPrefs.getInstance().isRecommendWifiIntroRead());

        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        main.findViewById(R.id.tab_use_wifi).performClick();
        idle();
        View manageGuide = main.findViewById(R.id.group_guide_network_manage);
        assertEquals(View.VISIBLE, manageGuide.getVisibility());
        main.findViewById(R.id.btn_known_network_manage).performClick();
        assertEquals(View.GONE, manageGuide.getVisibility());

        MainActivity again = startMain();
        assertEquals(null, again.findViewById(R.id.group_guide_recommend_wifi));
    }

    @Test
    public void turningTheScreenOnRescans() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();
        RecyclerView recommended = main.findViewById(R.id.rv_recommend_wifi);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("Library", "00:11:22:33:44:05", "[ESS]", -55)));

        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // The receiver does not hold the main thread while the scan (0.1 s) and the web check (3.1 s) wait.
        assertTrue(System.currentTimeMillis() - start < 3000);
        later(100);
        idle();
        assertEquals(Arrays.asList("", "CoffeeShop", "Library", "0 networks nearby"), rows(recommended));
    }
}
