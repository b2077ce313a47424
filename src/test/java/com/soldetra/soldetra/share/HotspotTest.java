package com.soldetra.soldetra.share;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.ui.usewifi.selfap.ActivitySelfAp;
import com.soldetra.soldetra.ui.usewifi.selfap.SelfApManager;
import com.soldetra.soldetra.ui.wifishare.ApWifiMessage;
import com.soldetra.soldetra.ui.wifishare.WifiMessage;
import com.soldetra.stubs.DeviceHotspot;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.soldetra.soldetra.share.GuestWifiTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the personal hotspot screen, opened from the main menu; the device's hotspot is the DeviceHotspot
 * stand-in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotspotTest extends AppTest {

    @After
    public void stopMessaging() {
        ClientManager.getInstance().disconnect();
        SelfApManager.getInstance().detach();
    }

    @Test
    public void ssidAndPasswordAreSetAndTheHotspotOpensAndCloses() throws Exception {
        ActivitySelfAp screen = openSelfAp("MyPhone", "hotspot1");
        TextView ssid = screen.findViewById(R.id.tv_ssid);
        TextView password = screen.findViewById(R.id.tv_password);
        assertEquals("MyPhone", ssid.getText().toString());
        assertEquals("hotspot1", password.getText().toString());

        click(screen.findViewById(R.id.group_ssid));
        edit("Lab AP");
        assertEquals("Lab AP", ssid.getText().toString());
        assertEquals("Lab AP", wifi.getWifiApConfiguration().SSID);

        click(screen.findViewById(R.id.group_password));
        edit("1234567");
        assertEquals(screen.getString(R.string.toast_share_error_password_too_short), ShadowToast.getTextOfLatestToast());
        Dialog editing = ShadowDialog.getLatestDialog();
        assertTrue(editing.isShowing());
        assertEquals("hotspot1", password.getText().toString());
        edit("");
        assertEquals(screen.getString(R.string.toast_share_error_password_too_short), ShadowToast.getTextOfLatestToast());
        edit("newpass99");
        assertEquals("newpass99", password.getText().toString());
        assertEquals("newpass99", wifi.getWifiApConfiguration().preSharedKey);

        CheckBox open = screen.findViewById(R.id.cb_open_self_ap);
        click(open);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != editing);
        waitFor("the hotspot open", () -> !progress.isShowing());
        assertTrue(DeviceHotspot.enabled);
        assertTrue(open.isChecked());
        assertEquals("newpass99", wifi.getWifiApConfiguration().preSharedKey);

        // A new password while it runs: it reopens with it and says so once.
        int toasts = ShadowToast.shownToastCount();
        click(screen.findViewById(R.id.group_password));
        edit("another99");
        String reopened = screen.getString(R.string.toast_self_ap_reopen_success);
        waitFor("the hotspot reopened", () -> DeviceHotspot.enabled && reopened.equals(ShadowToast.getTextOfLatestToast()));
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("another99", wifi.getWifiApConfiguration().preSharedKey);

        click(open);
        waitFor("the hotspot closed", () -> !DeviceHotspot.enabled && wifi.isWifiEnabled());
        assertFalse(open.isChecked());

        // Opened without a password, then turned sideways: the screen is made anew with one page, wired to its
        // presenter, and a new name keeps the hotspot open.
        click(screen.findViewById(R.id.cb_use_password));
        click(open);
        Dialog opening = ShadowDialog.getLatestDialog();
        waitFor("the open hotspot up", () -> DeviceHotspot.enabled && !opening.isShowing());
        ActivitySelfAp turned = screenController.recreate().get();
        idle();
        assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
        assertEquals("Lab AP", ((TextView) turned.findViewById(R.id.tv_ssid)).getText().toString());
        click(turned.findViewById(R.id.group_ssid));
        edit("Lab AP 2");
        waitFor("the hotspot renamed", () -> DeviceHotspot.enabled && "Lab AP 2".equals(wifi.getWifiApConfiguration().SSID));
        assertNull(wifi.getWifiApConfiguration().preSharedKey);
        // The password switch turned on while it runs open: it reopens with the password shown.
        click(turned.findViewById(R.id.cb_use_password));
        Dialog protecting = ShadowDialog.getLatestDialog();
        waitFor("the hotspot reopened", () -> DeviceHotspot.enabled && !protecting.isShowing());
        assertEquals(((TextView) turned.findViewById(R.id.tv_password)).getText().toString(),
                wifi.getWifiApConfiguration().preSharedKey);
        click(turned.findViewById(R.id.cb_open_self_ap));
        waitFor("the hotspot closed again", () -> !DeviceHotspot.enabled);
    }

    @Test
    public void theQrBringsAGuestThatIsListedAndKickedAndAGuestLeavesByItself() throws Exception {
        DeviceHotspot.enabled = true;
        pointAt("127.0.0.1", "192.168.43.1");
        ActivitySelfAp screen = openSelfAp("MyPhone", "hotspot1");
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_open_self_ap)).isChecked());

        click(screen.findViewById(R.id.btn_show_qr_code));
        ImageView qrView = ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr_code);
        ApWifiMessage qr = new ApWifiMessage(WifiMessage.parse(
                QrCodes.read(((BitmapDrawable) qrView.getDrawable()).getBitmap())));
        assertEquals(3, qr.getCode());
        assertEquals("MyPhone", qr.getSsid());
        assertEquals("hotspot1", qr.getPassword());

        UserManager.getInstance().setState(1);
        UserManager.getInstance().setNick("Ann");
        final GuestWifiTest.Guest guest = new GuestWifiTest.Guest();
        final RecyclerView devices = screen.findViewById(R.id.rv_connections);
        List<Integer> drawn = GuestWifiTest.rowTypes(devices);
        ClientManager.getInstance().connect(guest, qr.getDeviceId());
        GuestWifiTest.handedToUiThread(() -> !SelfApManager.getInstance().getPeers().isEmpty());
        assertEquals("the rows drawn change only on the UI thread", drawn, GuestWifiTest.rowTypes(devices));
        waitFor("the guest listed", () -> guest.accepted && kickButton(devices) != null);

        // Bob's phone joins and its app leaves by itself: its UNREGISTER (ClientManager.disconnect's) has no name.
        GuestWifiTest.phone("127.0.0.2", "{\"msgNum\":0,\"msgType\":0,\"content\":\"Bob\",\"model\":\"Phone\"}");
        waitFor("two guests listed", () -> devices.getAdapter().getItemCount() == 3);
        GuestWifiTest.phone("127.0.0.2", "{\"msgNum\":0,\"msgType\":4,\"content\":\"\",\"model\":\"\"}");
        waitFor("one guest left", () -> devices.getAdapter().getItemCount() == 2);
        String bobLeft = screen.getString(R.string.toast_guest_wifi_disconnected, "Bob");
        waitFor("the guest that left named", () -> bobLeft.equals(ShadowToast.getTextOfLatestToast()));
        GuestWifiTest.resendBringsNoToast("127.0.0.2", 1);
        assertEquals(2, devices.getAdapter().getItemCount());

        click(kickButton(devices));
        waitFor("the guest kicked", () -> guest.left && kickButton(devices) == null);
        String left = screen.getString(R.string.toast_guest_wifi_disconnected, "Ann");
        waitFor("the kicked guest named", () -> left.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityController<ActivitySelfAp> screenController;

    private ActivitySelfAp openSelfAp(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        wifi.setWifiApConfiguration(config);
        MainActivity main = startMain();
        click(main.findViewById(R.id.ib_menu));
        click(main.findViewById(R.id.group_hot_ap));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySelfAp.class.getName(), next.getComponent().getClassName());
        screenController = Robolectric.buildActivity(ActivitySelfAp.class, next).setup();
        ActivitySelfAp screen = screenController.get();
        idle();
        return screen;
    }

    private static void edit(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        click(dialog.findViewById(R.id.btn_ok));
    }

    private static View kickButton(RecyclerView devices) {
        for (int i = 0; i < devices.getChildCount(); i++) {
            View kick = devices.getChildAt(i).findViewById(R.id.btn_kick);
            if (kick != null && kick.getVisibility() == View.VISIBLE) {
                return kick;
            }
        }
        return null;
    }
}
