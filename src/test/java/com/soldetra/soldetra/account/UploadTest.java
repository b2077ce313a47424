package com.soldetra.soldetra.account;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.task.HalfHourTask;
import com.soldetra.soldetra.task.HeartbeatTask;
import com.soldetra.soldetra.task.HourTask;
import com.soldetra.soldetra.task.WifiUploadTask;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.wifi.PublicWifiApi;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiTableStore;
import com.soldetra.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 23: the hourly log and statistics upload, the cached-file upload and the public Wi-Fi list, driven by the
 * scheduler's tasks against the backend stand-in.
 */
public class UploadTest extends AppTest {

    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private BackendStub backend;
    private File log, anchors;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(uploads.getRoot());
        pointAt(backend.start(0), BACKEND);
        java.lang.reflect.Field logDirectory = LogUploader.class.getDeclaredField("logDirectory");
        logDirectory.setAccessible(true);
        String dir = (String) logDirectory.get(null);
        log = new File(dir + "local_log.txt");
        anchors = new File(dir + "local_anc.txt");
        FileUtils.deleteRecursively(dir);
        FileUtils.deleteRecursively(MyBaseFragmentActivity.htmlDir);
        FileUtils.ensureDirectory(dir);
        FileUtils.ensureDirectory(MyBaseFragmentActivity.htmlDir);
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void hourlyUploadSendsTheLogAndStatisticsThenDeletesTheLocalCopies() throws Exception {
        LogUploader.error(app, "UploadTest", "hourly", "something failed");
        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_ME_ABOUT_US, 0L);
        runHourTask();
        waitFor("both uploads", () -> !log.exists() && !anchors.exists());

        File[] guest = new File(uploads.getRoot(), "guest-0").listFiles();
        assertNotNull(guest);
        String logText = uploaded(guest, "-log.txt");
        assertTrue(logText.contains("something failed"));
        assertTrue(uploaded(guest, "-anchor.txt").contains("[TYPE_ME_ABOUT_US]:\t\tcount=1"));
        assertTrue(uploaded(guest, "-log.headers").contains("u9Nick=" + UserManager.getInstance(app).getNick() + "\n"));
    }

    @Test
    public void failedNetworkKeepsTheLocalCopies() throws Exception {
        LogUploader.error(app, "UploadTest", "hourly", "something failed");
        new File(MyBaseFragmentActivity.htmlDir + "portal.html").createNewFile();
        backend.stop();
        runHourTask();
        new HalfHourTask(app).execute();
        Thread.sleep(500);
        assertTrue(log.exists());
        assertTrue(anchors.exists());
        assertTrue(new File(MyBaseFragmentActivity.htmlDir + "portal.html").exists());
    }

    @Test
    public void cachedPagesAreUploadedAndDeleted() throws Exception {
        final File page = new File(MyBaseFragmentActivity.htmlDir + "portal.html");
        Files.write(page.toPath(), "<html>portal</html>".getBytes(StandardCharsets.UTF_8));
        new HalfHourTask(app).execute();
        waitFor("the upload", () -> !page.exists());
        assertEquals("<html>portal</html>", uploaded(new File(uploads.getRoot(), "guest-0").listFiles(), "-cache.txt"));
    }

    @Test
    public void publicWifiListIsDownloadedAndTheUploadStatusRefreshed() throws Exception {
        BackendStub.PublicWifi library = new BackendStub.PublicWifi();
        library.timestamp = 5000L;
        library.ssid = "Library";
        library.password = "read1234";
        library.latitude = 39.99;
        library.longitude = 116.31;
        backend.publish(library);
        new WifiUploadTask(app).execute();
        waitFor("the list's time", () -> WifiTableStore.getInstance().readTableTime(app) == 5000L);
        U9LocalWifi stored = WifiHelper.getInstance(app).getWifiStore().findWifi("Library");
        assertEquals("read1234", stored.getPassword());

        PublicWifiApi.lastUploadOk = false;
        final UserManager user = UserManager.getInstance(app);
        user.requestGuest(UserManager.createEmptyCallback());
        waitFor("a guest id", () -> user.getGuestId() > 0);
        new HeartbeatTask(app).execute();
        waitFor("the upload status", () -> PublicWifiApi.lastUploadOk);
    }

    private void runHourTask() {
        HourTask task = new HourTask(app);
        int times = 0;
        while (!task.shouldRun(times)) {
            times++;
        }
        task.execute();
    }

    private static String uploaded(File[] files, String suffix) throws Exception {
        for (File f : files) {
            if (f.getName().endsWith(suffix)) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("no upload ending in " + suffix);
    }
}
