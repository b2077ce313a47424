package com.soldetra.soldetra.tools;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.PageMeasureSpeed;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.stubs.SpeedStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the speed test, from the Use tab, against the speed stand-in. */
public class SpeedTestTest extends AppTest {

    private final SpeedStub speed = new SpeedStub();
    private Thread counter;

    @Before
    public void setUp() throws Exception {
        pointAt(speed.start(0), "http://gdown.baidu.com/", "http://dldir1.qq.com/");
        // The host's traffic counter follows the bytes the stand-in has sent.
        counter = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowTrafficStats.setTotalRxBytes((int) speed.sent);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        counter.start();
    }

    @After
    public void tearDown() {
        counter.interrupt();
        speed.stop();
    }

    private PageMeasureSpeed openFromUseTab() {
        connectedTo("HomeNet", "00:11:22:33:44:02", -50);
        MainActivity main = startMain();
        main.findViewById(R.id.tab_use_wifi).performClick();
        idle();
        main.findViewById(R.id.group_test_network_speed).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PageMeasureSpeed.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("ssid").contains("HomeNet"));
        return Robolectric.buildActivity(PageMeasureSpeed.class, next).setup().get();
    }

    @Test
    public void speedTestShowsTheMeasuredSpeed() throws Exception {
        PageMeasureSpeed page = openFromUseTab();
        final Button button = page.findViewById(R.id.speedButton);
        assertEquals(page.getString(R.string.btn_web_check_stop_test), button.getText().toString());
        waitFor("the final reading", () -> button.getText().toString().equals(page.getString(R.string.btn_web_check_start_test)));

        TextView speedText = page.findViewById(R.id.tv_speed);
        TextView unitText = page.findViewById(R.id.tv_unit);
        // The stand-in sends 64 KB every 20 ms per download, so the counter sees some MB/s.
        assertEquals(page.getString(R.string.label_common_unit_mbs), unitText.getText().toString());
        assertTrue(speedText.getText().toString(), Double.parseDouble(speedText.getText().toString()) > 1);
        assertTrue(speed.requests >= 1);
    }

    @Test
    public void speedTestStopsWithAMessageWhenItCannotMeasure() throws Exception {
        // A small reply means a login page is in the way.
        speed.size = 1000;
        PageMeasureSpeed page = openFromUseTab();
        final String needLogin = page.getString(R.string.toast_web_check_exception_need_login);
        waitFor("the login message", () -> needLogin.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.label_web_check_speed_default_speed),
                ((TextView) page.findViewById(R.id.tv_speed)).getText().toString());

        // Wi-Fi is gone.
        disconnected();
        page.findViewById(R.id.speedButton).performClick();
        final String noWifi = page.getString(R.string.toast_web_check_exception_no_wifi);
        waitFor("the no-Wi-Fi message", () -> noWifi.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.btn_web_check_start_test),
                ((Button) page.findViewById(R.id.speedButton)).getText().toString());
    }
}
