package com.soldetra.soldetra.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.sharefiles.storage.FilePaths;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.me.ActivityChooseShareType;
import com.soldetra.soldetra.ui.me.ActivityQuickShareApk;
import com.soldetra.soldetra.ui.usewifi.PageShareAp;
import com.soldetra.stubs.DeviceHotspot;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: quick share of the app from the Me tab; the device's hotspot is the DeviceHotspot stand-in.
 */
public class QuickShareTest extends AppTest {

    private final byte[] apk = "PK-the-app's-apk".getBytes();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        File source = new File(app.getCacheDir(), "base.apk");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(apk);
        }
        app.getApplicationInfo().sourceDir = source.getPath();
    }

    /** From the Me tab's invite entry through the share-type chooser (a tap copies its link) into the quick share screen. */
    private ActivityQuickShareApk openQuickShare() {
        MainActivity main = startMain();
        main.findViewById(R.id.group_invite).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityChooseShareType.class.getName(), chooser.getComponent().getClassName());
        ActivityChooseShareType choose = Robolectric.buildActivity(ActivityChooseShareType.class, chooser).setup().get();
        choose.findViewById(R.id.tv_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://www.appsite.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        choose.findViewById(R.id.group_face_to_face).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityQuickShareApk.class.getName(), share.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityQuickShareApk.class, share).setup().get();
    }

    private static String shownUrl(Activity activity) {
        return ((TextView) activity.findViewById(R.id.vp_info).findViewById(R.id.tv_url)).getText().toString();
    }

    @Test
    public void quickShareServesTheAppOverTheHotspot() throws Exception {
        pointAt("http://127.0.0.1", "http://192.168.43.1");
        final ActivityQuickShareApk share = openQuickShare();
        String ssid = share.getString(R.string.label_quick_share_apk_self_ap_ssid);
        assertEquals(ssid, ((TextView) share.findViewById(R.id.tv_ssid)).getText().toString());
        assertEquals(share.getString(R.string.label_quick_share_apk_no_password),
                ((TextView) share.findViewById(R.id.tv_password)).getText().toString());

        waitFor("the server's address", () -> !shownUrl(share).startsWith("http://127.0.0.1:8080/"));
        String url = shownUrl(share);
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/index\\.html\\?a=[0-9A-Fa-f]+"));
        share.findViewById(R.id.btn_next).performClick();
        idle();
        assertNotNull(((ImageView) share.findViewById(R.id.iv_qr_code)).getDrawable());

        String base = url.substring(0, url.indexOf("/index.html"));
        HttpURLConnection page = get(url);
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        assertArrayEquals(raw(R.raw.u9apk), read(page.getInputStream()));
        HttpURLConnection icon = get(base + "/favicon.ico");
        assertEquals("image/x-icon", icon.getContentType());
        assertArrayEquals(raw(R.raw.favicon), read(icon.getInputStream()));
        HttpURLConnection download = get(base + "/soldetra.apk");
        assertEquals(200, download.getResponseCode());
        assertArrayEquals(apk, read(download.getInputStream()));

        // The copied APK is gone: 404. Another method than GET or POST: 501.
        assertTrue(new File(MyBaseFragmentActivity.dataDir, "soldetra.apk").delete());
        assertEquals(404, get(base + "/soldetra.apk").getResponseCode());
        HttpURLConnection delete = (HttpURLConnection) new URL(base + "/soldetra.apk").openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(501, delete.getResponseCode());
        // A guest's upload is refused like any page but the APK's, and nothing lands in the shared folder.
        new File(FilePaths.diskRootPath).mkdirs();
        HttpURLConnection upload = get(base + "/UploadFile/");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        upload.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n\r\n"
                + "hello\r\n--XyZ--\r\n").getBytes());
        assertEquals(403, upload.getResponseCode());
        assertFalse(new File(FilePaths.diskRootPath, "note.txt").exists());
        // A typed address with a bare percent sign: the server closes the connection instead of leaving it open.
        try (Socket socket = new Socket("127.0.0.1", new URL(base).getPort())) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write("GET /50%off HTTP/1.1\r\n\r\n".getBytes());
            assertEquals(-1, socket.getInputStream().read());
        }

        // Back: the server stops and the hotspot this screen opened is closed.
        share.findViewById(R.id.btn_back).performClick();
        waitFor("the screen to close", share::isFinishing);
        assertFalse(DeviceHotspot.enabled);
        try {
            get(base + "/").getResponseCode();
            throw new AssertionError("the server still answers");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void shareLinkOpensOnTheJoiningSide() throws Exception {
        ActivityController<ActivityQuickShareApk> controller = Robolectric.buildActivity(ActivityQuickShareApk.class).setup();
        final ActivityQuickShareApk share = controller.get();
        waitFor("the server's address", () -> !shownUrl(share).startsWith("http://192.168.43.1:8080/"));
        String link = shownUrl(share);
        String ssid = share.getString(R.string.label_quick_share_apk_self_ap_ssid);
        controller.pause().stop().destroy();

        // The other phone, its Wi-Fi on, scans the link from its overflow menu.
        wifi.setWifiEnabled(true);
        MainActivity main = startMain();
        main.findViewById(R.id.ib_menu).performClick();
        main.findViewById(R.id.group_scan).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", link));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> ("\"" + ssid + "\"").equals(c.SSID)));

        connectedTo(ssid, "02:00:00:00:00:01", -40);
        // The host quotes the SSID itself.
        shadowOf(wifi.getConnectionInfo()).setSSID(ssid);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link.substring(0, link.indexOf("?a=") + 3), view.getDataString());
    }

    @Test
    public void failedApkCopyClosesTheShareWithoutACrash() throws Exception {
        app.getApplicationInfo().sourceDir = new File(app.getCacheDir(), "missing.apk").getPath();
        final ActivityQuickShareApk share = Robolectric.buildActivity(ActivityQuickShareApk.class).setup().get();
        waitFor("the screen to close", share::isFinishing);
        assertFalse(DeviceHotspot.enabled);
    }

    @Test
    public void deprecatedShareScreenStartsWhenStarted() {
        Intent intent = new Intent(app, PageShareAp.class).putExtra("type", 0).putExtra("share_ssid", "MyHotspot")
                .putExtra("share_pwd", "secret123");
        PageShareAp page = Robolectric.buildActivity(PageShareAp.class, intent).setup().get();
        assertEquals("MyHotspot", ((TextView) page.findViewById(R.id.tv_ssid)).getText().toString());
        TextView password = page.findViewById(R.id.sharedPwdTxt);
        password.performClick();
        assertTrue(password.getText().toString().endsWith("secret123"));
    }

    private static HttpURLConnection get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        return c;
    }

    private byte[] raw(int id) throws Exception {
        return read(app.getResources().openRawResource(id));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
