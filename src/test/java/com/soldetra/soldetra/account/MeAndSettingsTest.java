package com.soldetra.soldetra.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.ui.FAQActivity;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.WifiNotifier;
import com.soldetra.soldetra.ui.account.ActivityLogin;
import com.soldetra.soldetra.ui.common.ClickGuard;
import com.soldetra.soldetra.ui.favoritewifi.ActivityFavoriteWifi;
import com.soldetra.soldetra.ui.me.ActivityChooseShareType;
import com.soldetra.soldetra.ui.me.PageAdminLocalWifi;
import com.soldetra.soldetra.ui.me.PageConfig;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: the Me tab in the drawer (header, entries, about dialog with its QR code, FAQ) and the settings page's
 * toggles, against the backend stand-in.
 */
public class MeAndSettingsTest extends BackendBase {


    @Before
    public void setUp() throws Exception {
        setStatic(ClickGuard.class, "lastClickTime", -1000L);
        MainActivity.newVersionAlerted = false;
    }

    @Test
    public void meTabShowsTheGuestAndOpensEachEntry() throws Exception {
        MainActivity main = startMain();
        View me = main.findViewById(R.id.fragment_me);
        assertEquals(UserManager.getInstance(app).getNick(), text(me, R.id.tv_nickname));
        assertEquals(app.getString(R.string.label_me_login_or_sign_up), text(me, R.id.tv_tip));

        assertEquals(PageAdminLocalWifi.class.getName(), opened(main, me, R.id.group_my_wifi));
        assertEquals(ActivityFavoriteWifi.class.getName(), opened(main, me, R.id.group_my_favorite_wifi));
        assertEquals(ActivityChooseShareType.class.getName(), opened(main, me, R.id.group_invite));
        assertEquals(PageConfig.class.getName(), opened(main, me, R.id.group_settings));

        me.findViewById(R.id.group_faq).performClick();
        Intent faq = shadowOf(main).getNextStartedActivity();
        FAQActivity faqPage = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
        assertEquals(app.getString(R.string.label_me_faq), ((TextView) faqPage.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) faqPage.findViewById(R.id.wv_main)).getLastLoadedUrl());
        app.getAssets().open("faq.html").close();

        me.findViewById(R.id.group_about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        ImageView qr = about.findViewById(R.id.websiteImage);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        about.findViewById(R.id.websiteText).performClick();
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.appsite.example", site.getDataString());
        assertFalse(about.isShowing());
    }

    @Test
    public void settingsTogglesTakeEffect() throws Exception {
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        PageConfig config = Robolectric.buildActivity(PageConfig.class).setup().get();
        config.findViewById(R.id.tgl_btn_auto_check_update).performClick();
        config.findViewById(R.id.showNotificationWifiLayout).performClick();
        assertFalse(WifiNotifier.notificationsEnabled);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Thread.sleep(500);
        assertFalse(backend.received().contains("POST /app/update/permission permission"));

        config.findViewById(R.id.tgl_btn_auto_check_update).performClick();
        config.findViewById(R.id.showNotificationWifiLayout).performClick();
        assertTrue(WifiNotifier.notificationsEnabled);
        main.pause().resume();
        waitFor("the automatic update check", () -> backend.received().contains("POST /app/update/permission permission"));
    }

    @Test
    public void settingsLogOutAndExitWithoutTheMainScreen() throws Exception {
        // The settings page is back on its own, as after the process was restored, with no main screen behind it.
        app.getSharedPreferences("U9_USER", Context.MODE_PRIVATE).edit().putInt("state", 2).putInt("id", 1001).commit();
        PageConfig config = Robolectric.buildActivity(PageConfig.class).setup().get();
        config.findViewById(R.id.exitButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.logoutText).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(config).getNextStartedActivity().getComponent().getClassName());
        assertTrue(config.isFinishing());

        config = Robolectric.buildActivity(PageConfig.class).setup().get();
        config.findViewById(R.id.exitButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(config.isFinishing());
    }

    private static String opened(MainActivity main, View me, int entry) {
        me.findViewById(entry).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
