package com.soldetra.soldetra.account;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.ClickGuard;
import com.soldetra.soldetra.ui.me.PageConfig;
import com.soldetra.soldetra.util.VersionManager;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: the update check, automatic on the main screen and manual from the settings page, its change-log
 * dialog, the APK download (the host's DownloadManager, up to the enqueued request) and the install prompt.
 */
public class UpdateTest extends AppTest {

    private BackendStub backend;
    private String base;
    private final String dataDir = MyBaseFragmentActivity.dataDir;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub(new File("target/stub-uploads"));
        base = backend.start(0);
        pointAt(base, BACKEND);
        setStatic(ClickGuard.class, "lastClickTime", -1000L);
        MainActivity.initialized = false;
        MainActivity.newVersionAlerted = false;
        // as a fresh process computes it from this test's external storage
        MyBaseFragmentActivity.dataDir = Environment.getExternalStorageDirectory().getPath() + "/.SoldeTra/";
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
    }

    @After
    public void stopBackend() {
        backend.stop();
        MyBaseFragmentActivity.dataDir = dataDir;
    }

    @Test
    public void manualCheckShowsTheChangeLogThenDownloadsAndPromptsTheInstall() throws Exception {
        backend.setRelease("wifi_release", release(605, "6.0.5", "Faster scans"));
        PageConfig config = Robolectric.buildActivity(PageConfig.class).setup().get();
        clickAfterAWhile(config.findViewById(R.id.versionLayout));
        Dialog changeLog = waitForDialog(app.getString(R.string.title_version_has_new));
        assertTrue(((TextView) changeLog.findViewById(R.id.tv_msg)).getText().toString().contains("Faster scans"));

        changeLog.findViewById(R.id.btn_ok).performClick();
        idle();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        Uri apk = shadowOf(request).getUri();
        assertEquals(base + "download/soldetra_soldetra.apk", apk.toString());
        File destination = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(MyBaseFragmentActivity.dataDir, "soldetra.apk").getCanonicalPath(), destination.getCanonicalPath());

        // the host downloads the file and broadcasts the completion
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(apk.toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("PK-6.0.5", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void manualCheckFindsNothingNewerUnlessTheTestChannelIsAllowed() throws Exception {
        backend.setRelease("wifi_release", release(604, "6.0.4", "Current"));
        backend.setRelease("wifi_release_test", release(606, "6.0.6-test", "Trial build"));
        MainActivity main = startMain();
        main.findViewById(R.id.fragment_me).findViewById(R.id.group_settings).performClick();
        PageConfig config = Robolectric.buildActivity(PageConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("6.0.4", ((TextView) config.findViewById(R.id.versionText)).getText().toString());
        clickAfterAWhile(config.findViewById(R.id.versionLayout));
        waitFor("the no-update toast", () -> app.getString(R.string.msg_version_already_least).equals(ShadowToast.getTextOfLatestToast()));

        backend.setPermission(0, 0x2);
        clickAfterAWhile(config.findViewById(R.id.versionLayout));
        Dialog changeLog = waitForDialog(app.getString(R.string.title_version_has_new));
        assertTrue(((TextView) changeLog.findViewById(R.id.tv_msg)).getText().toString().contains("Trial build"));
    }

    @Test
    public void automaticCheckOnTheMainScreenAlertsANewVersion() throws Exception {
        backend.setRelease("wifi_release", release(605, "6.0.5", "Faster scans"));
        MainActivity main = startMain();
        Dialog alert = waitForDialog(null);
        assertEquals(app.getString(R.string.msg_version_has_new), ((TextView) alert.findViewById(R.id.tv_msg)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_me).findViewById(R.id.v_red_spot).getVisibility());

        alert.findViewById(R.id.btn_ok).performClick();
        waitForDialog(app.getString(R.string.title_version_has_new));
    }

    private static BackendStub.Release release(int versionCode, String name, String readme) {
        BackendStub.Release r = new BackendStub.Release();
        r.versionCode = versionCode;
        r.pageCode = versionCode > 604 ? 700 : 678;
        r.versionName = name;
        r.apk = "soldetra.apk";
        r.readme = readme;
        r.date = "2026-12-01";
        r.apkBytes = ("PK-" + name).getBytes(StandardCharsets.US_ASCII);
        return r;
    }

    private static void clickAfterAWhile(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        view.performClick();
    }

    /** The U9 dialog shown last, once it has the given title (any, when null). */
    private static Dialog waitForDialog(final String title) throws Exception {
        final Dialog[] found = new Dialog[1];
        waitFor("a dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null ? null : d.findViewById(R.id.tv_title);
            if (d != null && d.isShowing() && d.findViewById(R.id.tv_msg) != null
                    && (title == null || t != null && title.equals(t.getText().toString()))) {
                found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
