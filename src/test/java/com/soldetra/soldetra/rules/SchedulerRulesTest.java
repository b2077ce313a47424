package com.soldetra.soldetra.rules;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.task.HalfHourTask;
import com.soldetra.soldetra.task.HeartbeatTask;
import com.soldetra.soldetra.task.HourTask;
import com.soldetra.soldetra.task.MinuteTask;
import com.soldetra.soldetra.task.ScheduledTask;
import com.soldetra.soldetra.task.StatusSyncTask;
import com.soldetra.soldetra.task.WifiScanTask;
import com.soldetra.soldetra.task.WifiStateTask;
import com.soldetra.soldetra.task.WifiUploadTask;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.stubs.BackendStub;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The service's task periods. TaskScheduler's thread sleeps a real second per tick and hands each task the tick
 * number, starting at -10; the tasks are fed the same tick numbers here, two hours' worth.
 */
public class SchedulerRulesTest extends AppTest {

    @Test
    public void eachTaskRunsAtItsPeriod() {
        assertEquals(Arrays.asList(0, 600, 1200, 1800, 2400, 3000, 3600, 4200, 4800, 5400, 6000, 6600), runs(new WifiScanTask(app)));
        assertEquals(Arrays.asList(0, 1800, 3600, 5400), runs(new HalfHourTask(app)));
        assertEquals(Arrays.asList(0, 1800, 3600, 5400), runs(new HeartbeatTask(app)));
        assertEquals(Arrays.asList(100, 1900, 3700, 5500), runs(new WifiUploadTask(app)));
        assertEvery(0, 60, 120, runs(new MinuteTask(app)));
        assertEvery(-10, 10, 721, runs(new StatusSyncTask(app)));
        assertEquals(7210, runs(new WifiStateTask(app)).size());
    }

    @Test
    public void theHourTaskRetriesAMinuteLaterWithoutWifiAndWaitsAnHourAfterAnUpload() throws Exception {
        BackendStub backend = new BackendStub(new File("target/stub-uploads"));
        try {
            pointAt(backend.start(0), BACKEND);
            HourTask task = new HourTask(app);
            disconnected();
            assertEquals("first run one minute after start", 60, callsUntilRun(task));
            task.execute();
            assertEquals("no Wi-Fi: again a minute later", 60, callsUntilRun(task));
            connectedTo("HomeNet", "00:11:22:33:44:02", -50);
            task.execute();
            assertEquals("uploaded: an hour later", 3600, callsUntilRun(task));
            waitFor("the log upload", () -> backend.received().toString().contains("/app/log"));
        } finally {
            backend.stop();
        }
    }

    private static int callsUntilRun(ScheduledTask task) {
        for (int calls = 1; calls <= 7200; calls++) {
            if (task.shouldRun(calls)) {
                return calls;
            }
        }
        return -1;
    }

    private static List<Integer> runs(ScheduledTask task) {
        List<Integer> ticks = new ArrayList<>();
        for (int times = -10; times < 7200; times++) {
            if (task.shouldRun(times)) {
                ticks.add(times);
            }
        }
        return ticks;
    }

    private static void assertEvery(int first, int period, int count, List<Integer> ticks) {
        assertEquals(count, ticks.size());
        for (int i = 0; i < ticks.size(); i++) {
            assertEquals(first + i * period, (int) ticks.get(i));
        }
    }
}
