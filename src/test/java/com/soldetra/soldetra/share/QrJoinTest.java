package com.soldetra.soldetra.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.crypto.AesCipher;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.qrcode.CaptureActivity;
import com.soldetra.soldetra.ui.usewifi.guestwifi.GuestWifiController;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;
import com.soldetra.soldetra.ui.usewifi.message.ServerManager;
import com.soldetra.soldetra.ui.wifishare.ApWifiMessage;
import com.soldetra.soldetra.ui.wifishare.CampusWifiMessage;
import com.soldetra.soldetra.ui.wifishare.GuestWifiMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.soldetra.soldetra.share.GuestWifiTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the scanner decodes a camera frame and the main screen joins what the code names. The host of a guest
 * code is the app's own message code over loopback; the hotspot gateway address comes from the server setting.
 */
public class QrJoinTest extends AppTest {

    /** The host side of the message code: who joined. */
    static class Host implements ServerManager.PeerListener {
        final List<PeerInfo> joined = new CopyOnWriteArrayList<>();
        volatile boolean left;

        @Override
        public void onPeerJoined(PeerInfo peer) {
            joined.add(peer);
        }

        @Override
        public void onPeerLeft(PeerInfo peer) {
            left = true;
        }

        @Override
        public void onPeerConfirmed(PeerInfo peer) {
        }
    }

    @After
    public void stopMessaging() {
        ClientManager.getInstance().disconnect();
        GuestWifiController.getInstance().stopAndClearGuests();
    }

    @Test
    public void aScannedGuestCodeJoinsTheHostAndTheKickIsShown() throws Exception {
        final Host host = new Host();
        ServerManager.getInstance().start(host);
        String code = new GuestWifiMessage(2).setSsid("GuestNet").setBssid("00:11:22:33:44:09").setPassword("guestpass")
                .setType(2).setDeviceId("127.0.0.1").sign().toString();
        final MainActivity main = startMain();

        click(main.findViewById(R.id.ib_menu));
        click(main.findViewById(R.id.group_scan));
        ShadowActivity.IntentForResult scanning = shadowOf(main).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scanning.intent).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(QrCodes.frame(code, size.width, size.height));
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        shadowOf(main).receiveResult(scanning.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        idle();

        assertTrue(main.getSoldeTraManager().hasConfiguration("GuestNet"));
        connectedTo("GuestNet", "00:11:22:33:44:09", -50);
        assertEquals(main.getString(R.string.toast_guest_wifi_pku_success), ShadowToast.getTextOfLatestToast());
        waitFor("the guest registered with the host", () -> !host.joined.isEmpty());

        ServerManager.getInstance().sendHandshake(host.joined.get(0));
        waitFor("the kick shown", () -> host.left && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog removed = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.label_guest_wifi_you_are_kicked),
                ((TextView) removed.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(main.getSoldeTraManager().hasConfiguration("GuestNet"));
    }

    /** The code is good for its hour and the next and previous one; an older or altered code is refused. */
    @Test
    public void guestCodesAreRefusedWhenOutOfDateOrAltered() throws Exception {
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        MainActivity main = startMain();
        long hour = 3600 * 1000L;

        scanned(main, guestCode("HomeNet", System.currentTimeMillis() - 2 * hour));
        assertEquals(main.getString(R.string.toast_qr_code_error_expired), ShadowToast.getTextOfLatestToast());
        scanned(main, guestCode("HomeNet", System.currentTimeMillis() + 2 * hour));
        assertEquals(main.getString(R.string.toast_qr_code_error_expired), ShadowToast.getTextOfLatestToast());
        scanned(main, guestCode("HomeNet", System.currentTimeMillis() - hour));
        assertEquals(main.getString(R.string.toast_guest_wifi_error_have_connected), ShadowToast.getTextOfLatestToast());
        scanned(main, guestCode("HomeNet", System.currentTimeMillis() + hour));
        assertEquals(main.getString(R.string.toast_guest_wifi_error_have_connected), ShadowToast.getTextOfLatestToast());

        String altered = guestCode("HomeNet", System.currentTimeMillis())
                .replaceFirst("\"b\":\"[^\"]*\"", "\"b\":\"00:11:22:33:44:66\"");
        scanned(main, altered);
        assertEquals(main.getString(R.string.toast_qr_code_error_expired), ShadowToast.getTextOfLatestToast());

        // An out-of-date campus code leaves the campus login dialog free to show again.
        CampusWifiMessage campus = new CampusWifiMessage(2);
        ReflectionHelpers.setField(campus, "createdAt", System.currentTimeMillis() - 2 * hour);
        scanned(main, campus.setAccount("2001").setPassword("campus1").setType(0).sign().toString());
        assertEquals(main.getString(R.string.toast_qr_code_error_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isSuppressAuthDialog());
    }

    /** A hotspot code names the fixed gateway address; the setting points it at this machine. */
    @Test
    public void aHotspotCodeJoinsAndRegistersAtTheGateway() throws Exception {
        pointAt("127.0.0.1", "192.168.43.1");
        final Host host = new Host();
        ServerManager.getInstance().start(host);
        MainActivity main = startMain();
        ApWifiMessage code = new ApWifiMessage(1);
        code.setSsid("Phone AP");
        code.setPassword("appass123");
        code.setType(2);
        code.setDeviceId("192.168.43.1");

        scanned(main, code.toString());
        assertTrue(main.getSoldeTraManager().hasConfiguration("Phone AP"));
        connectedTo("Phone AP", "02:00:00:00:00:01", -40);
        waitFor("the guest registered at the gateway", () -> !host.joined.isEmpty());
        assertEquals(main.getString(R.string.toast_guest_wifi_pku_success), ShadowToast.getTextOfLatestToast());
    }

    /** A plain link is offered and opened; a wireless-disk link first joins the network it names. */
    @Test
    public void linksAreOfferedAndOpened() throws Exception {
        MainActivity main = startMain();
        scanned(main, "https://example.org/page");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertEquals("https://example.org/page", shadowOf(main).getNextStartedActivity().getDataString());

        String disk = "http://192.168.43.1:8080/index.html?a=";
        scanned(main, disk + AesCipher.encryptHex("s=DiskAP&p=diskpass1", "filefile"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertTrue(main.getSoldeTraManager().hasConfiguration("DiskAP"));
        connectedTo("DiskAP", "02:00:00:00:00:02", -40);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok));
        assertEquals(disk, shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static String guestCode(String ssid, long createdAt) {
        GuestWifiMessage message = new GuestWifiMessage(2);
        ReflectionHelpers.setField(message, "createdAt", createdAt);
        return message.setSsid(ssid).setBssid("00:11:22:33:44:02").setPassword("homepass1").setType(2)
                .setDeviceId("127.0.0.1").sign().toString();
    }

    /** The scanner returns text to the main screen. */
    private static void scanned(MainActivity main, String text) {
        main.startScanner(null);
        ShadowActivity.IntentForResult scanning = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scanning.intent, Activity.RESULT_OK, new Intent().putExtra("result", text));
        idle();
    }
}
