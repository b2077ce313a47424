package com.soldetra.soldetra.use;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.stubs.BackendStub;
import com.soldetra.stubs.PortalStub;
import com.soldetra.u9service.U9RemoteService;
import com.soldetra.u9service.U9Service;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 22: the main screen starts the background service, whose scheduler runs its tasks; the status notification
 * follows the connection, and web-check results reach it through U9NotificationBroadcast.
 */
public class BackgroundServiceTest extends UseBase {

    private final BackendStub backend = new BackendStub(new File("target/stub-uploads"));
    private final PortalStub portal = new PortalStub();
    private ServiceController<U9Service> service;

    @After
    public void stopAll() {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
        portal.stop();
    }

    private Notification status() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100);
    }

    private String statusTitle() {
        return String.valueOf(shadowOf(status()).getContentTitle());
    }

    private final Map<String, Intent> started = new HashMap<>();

    /** The service the app started; MainActivity starts the remote one from a thread of its own. */
    private Intent startedService(final Class<?> type) throws Exception {
        waitFor(type.getName(), () -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.put(intent.getComponent().getClassName(), intent);
            }
            return started.containsKey(type.getName());
        });
        return started.get(type.getName());
    }

    /** The scheduler ticks once a real second; its tick 0 comes about 11 s after start. */
    private static void waitForTicks(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void theServiceRunsItsTasksAndTheNotificationFollowsTheConnection() throws Exception {
        pointAt(backend.start(0), BACKEND);
        pointAt(portal.start(0), "http://test.portal.example/");
        WifiConfiguration guest = new WifiConfiguration();
        guest.SSID = "\"Guest\"";
        wifi.addNetwork(guest);
        app.getSharedPreferences("TempWifi", Context.MODE_PRIVATE).edit()
                .putLong("Guest", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        WifiHelper.getInstance(app).getWifiStore().setNick("HomeNet", "Home");

        final MainActivity main = startMain();
        Intent remote = startedService(U9RemoteService.class);
        U9RemoteService remoteService = Robolectric.buildService(U9RemoteService.class, remote).create().startCommand(0, 1).get();
        assertEquals("Home", String.valueOf(shadowOf(shadowOf(remoteService).getLastForegroundNotification()).getContentTitle()));

        service = Robolectric.buildService(U9Service.class, startedService(U9Service.class)).create();
        final String connected = main.getString(R.string.label_notify_connected_wifi) + "Home";
        waitForTicks("the connected notification", () -> connected.equals(String.valueOf(status().tickerText)));
        assertEquals("Home", statusTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(status().contentIntent).getSavedIntent().getComponent().getClassName());

        disconnected();
        waitForTicks("the no-network notification", () -> main.getString(R.string.label_notify_no_network).equals(statusTitle()));
        waitForTicks("the minute sweep", () -> WifiHelper.getInstance(app).getWifiStore().findNativeWifi("Guest") == null);
        waitForTicks("the heartbeat", () -> backend.received().toString().contains("/netapp/"));
    }

    @Test
    public void webCheckResultsReachTheNotification() throws Exception {
        pointAt(portal.start(0), "http://test.portal.example/");
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        MainActivity main = startMain();
        checkUntil(main.getString(R.string.label_notify_web_need_auth));
        portal.setOnline(true);
        checkUntil(main.getString(R.string.label_notify_web_ok));
    }

    /** The background's web check fires again every few seconds until the notification shows the result. */
    private void checkUntil(final String text) throws Exception {
        final long[] next = {0};
        waitFor(text, () -> {
            if (System.currentTimeMillis() > next[0]) {
                WebAuthBroadcasts.sendFire(app);
                next[0] = System.currentTimeMillis() + 1500;
            }
            return status() != null && text.equals(String.valueOf(shadowOf(status()).getContentText()));
        });
    }
}
