package com.soldetra.soldetra.share;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.guestwifi.ActivityGuestWiFi;
import com.soldetra.soldetra.ui.usewifi.guestwifi.GuestWifiController;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.ui.wifishare.GuestWifiMessage;
import com.soldetra.soldetra.ui.wifishare.WifiMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: sharing the connected secured Wi-Fi with guests. The host screen is opened from the main screen, the
 * QR it shows is read back, and a guest (the app's own message code, over loopback) joins; the list is reloaded and
 * two more guests' phones join; the first is kicked, one leaves by itself (its resent UNREGISTER toasts nothing
 * more), the last goes with "kick all".
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuestWifiTest extends AppTest {

    /** The guest side of the message code: what the host told it. */
    static class Guest implements ClientManager.ClientListener {
        volatile boolean accepted;
        volatile boolean left;

        @Override
        public void onAccepted() {
            accepted = true;
        }

        @Override
        public void onLeft() {
            left = true;
        }
    }

    @After
    public void stopMessaging() {
        ClientManager.getInstance().disconnect();
        GuestWifiController.getInstance().stopAndClearGuests();
    }

    @Test
    public void guestsJoinOverTheQrAndAfterAReloadAndAreKickedOrLeaveAndAreNamed() throws Exception {
        UserManager.getInstance().setState(1);
        UserManager.getInstance().setNick("Ann");
        ActivityGuestWiFi host = openGuestWifi();

        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.myAPPassword)).setText("secret12");
        click(ask.findViewById(R.id.btn_ok));
        assertEquals("HomeNet", ((TextView) host.findViewById(R.id.tv_ssid)).getText().toString());
        ImageView qrView = host.findViewById(R.id.iv_qr_code);
        GuestWifiMessage qr = new GuestWifiMessage(WifiMessage.parse(
                QrCodes.read(((BitmapDrawable) qrView.getDrawable()).getBitmap())));
        assertEquals(2, qr.getCode());
        assertTrue(qr.verify());
        assertEquals("secret12", qr.getPassword());
        assertEquals("127.0.0.1", qr.getDeviceId());

        host.findViewById(R.id.group_show_connections).performClick();
        idle();
        final TextView count = host.findViewById(R.id.tv_connections_count);
        final Guest guest = new Guest();
        RecyclerView rows = host.findViewById(R.id.rv_connections);
        List<Integer> drawn = rowTypes(rows);
        ClientManager.getInstance().connect(guest, qr.getDeviceId());
        handedToUiThread(() -> !GuestWifiController.getInstance().getGuests().isEmpty());
        assertEquals("the rows drawn change only on the UI thread", drawn, rowTypes(rows));
        waitFor("the guest listed", () -> guest.accepted && "1".equals(count.getText().toString()));
        assertEquals("this device, the tag, the guest", 3, ((RecyclerView) host.findViewById(R.id.rv_connections)).getChildCount());

        // A tap on the list's header reloads it; right then another phone sends its REGISTER, once. Twice over.
        View header = host.findViewById(R.id.group_show_connections);
        reloadAndRegister(header, "127.0.0.2", "Bob");
        waitFor("two guests listed", () -> "2".equals(count.getText().toString()));
        reloadAndRegister(header, "127.0.0.3", "Cy");
        waitFor("three guests listed", () -> "3".equals(count.getText().toString()));

        click(guestRow(host, "127.0.0.1").findViewById(R.id.btn_disconnect_ip));
        waitFor("the guest kicked", () -> guest.left && "2".equals(count.getText().toString()));
        String left = host.getString(R.string.toast_guest_wifi_disconnected, "Ann");
        waitFor("the kicked guest named", () -> left.equals(ShadowToast.getTextOfLatestToast()));

        // Bob's app leaves by itself: its UNREGISTER (ClientManager.disconnect's) carries no name.
        phone("127.0.0.2", "{\"msgNum\":0,\"msgType\":4,\"content\":\"\",\"model\":\"\"}");
        waitFor("the guest that left dropped", () -> "1".equals(count.getText().toString()));
        String bobLeft = host.getString(R.string.toast_guest_wifi_disconnected, "Bob");
        waitFor("the guest that left named", () -> bobLeft.equals(ShadowToast.getTextOfLatestToast()));
        resendBringsNoToast("127.0.0.2", 1);
        assertEquals("1", count.getText().toString());

        // Cy's phone is this machine: the app's guest side, still listening on every address, acknowledges the
        // handshake as Cy's app does, echoing what it carries.
        click(host.findViewById(R.id.btn_kick_all));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        waitFor("everybody kicked", () -> "0".equals(count.getText().toString()));
        String cyLeft = host.getString(R.string.toast_guest_wifi_disconnected, "Cy");
        waitFor("the last guest named", () -> cyLeft.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityGuestWiFi openGuestWifi() throws Exception {
        scanResults(scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -50));
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
        MainActivity main = startMain();
        click(main.findViewById(R.id.group_share_wifi));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityGuestWiFi.class.getName(), next.getComponent().getClassName());
        ActivityGuestWiFi host = Robolectric.buildActivity(ActivityGuestWiFi.class, next).setup().get();
        idle();
        return host;
    }

    /** A tap on reload, and right after it another guest's phone at ip sends its REGISTER once. */
    private static void reloadAndRegister(View reload, String ip, String name) throws Exception {
        reload.performClick();
        phone(ip, "{\"msgNum\":1,\"msgType\":0,\"content\":\"" + name + "\",\"model\":\"Phone\"}");
    }

    /** Another guest's phone at ip sends the host (on this machine) one message. */
    static void phone(String ip, String message) throws Exception {
        byte[] data = message.getBytes();
        try (DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName(ip))) {
            phone.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 59732));
        }
    }

    /** The app's resend of ip's UNREGISTER (the next msgNum) reaches the host, which toasts nothing more. */
    static void resendBringsNoToast(String ip, int msgNum) throws Exception {
        int shown = ShadowToast.shownToastCount();
        phone(ip, "{\"msgNum\":" + msgNum + ",\"msgType\":4,\"content\":\"\",\"model\":\"\"}");
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    /** Waits, without running the UI thread, until the condition holds (the message thread's work) and the UI thread has work waiting. */
    static void handedToUiThread(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call() || shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20)) {
            assertTrue("timed out waiting for the message thread", System.currentTimeMillis() < end);
        }
    }

    /** The kinds of the rows the list's adapter gives it to draw. */
    static List<Integer> rowTypes(RecyclerView list) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
        }
        return types;
    }

    /** A tap, after the app's double-tap guard has passed. */
    static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    /** The guest row of ip (the host's own row, at the same loopback address here, has no disconnect button). */
    private static View guestRow(ActivityGuestWiFi host, String ip) {
        RecyclerView list = host.findViewById(R.id.rv_connections);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView ipView = row.findViewById(R.id.tv_ip);
            if (ipView != null && ipView.getText().toString().startsWith(ip)
                    && row.findViewById(R.id.btn_disconnect_ip).getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        throw new AssertionError("no guest row for " + ip);
    }
}
