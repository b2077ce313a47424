/*
 * Measures the current Wi-Fi speed and shows today's and total usage for the connected network.
 * SpeedMeasurer reports through onSpeed and onError, which pack their data into Bundles and post
 * Messages to a Handler. handleMessage then updates the views on the main thread. A background
 * SpeedPollThread posts usage statistics, or a disconnect notice, every 10 seconds through the
 * same Handler. The running flag tracks whether a test is active and decides what the speed button
 * does. onCreate starts the poll thread and a first test right away; onDestroy stops the test,
 * ends the polling loop and drops pending messages.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.widget.LevelCircleImage;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.WifiStatistic;

import java.text.DecimalFormat;

public class PageMeasureSpeed extends MyBaseFragmentActivity implements Handler.Callback,
        View.OnClickListener, SpeedMeasurer.SpeedListener {

    private final String TAG = PageMeasureSpeed.class.getSimpleName();
    /**
     * Message codes 0 to 3 that handleMessage switches on: toast or error, speed reading,
     * disconnected, usage statistics.
     */
    private final int msgToast = 0;
    private final int msgSpeed = msgToast + 1;
    private final int msgDisconnected = msgToast + 2;
    private final int msgTodayStats = msgToast + 3;
    private TextView ssidText;
    private LevelCircleImage speedCircle;
    private TextView speedText;
    private TextView unitText;
    private Button startButton;
    private TextView todayTimeText;
    private TextView todayDataText;
    private TextView totalTimeText;
    private TextView totalDataText;
    private Handler handler;
    private Animation rotateAnimation;
    private SpeedMeasurer speedTester;
    private SpeedPollThread pollThread;
    private ImageView rotateImage;
    /**
     * Bundle keys shared by the senders (buildSpeedBundle, onError, SpeedPollThread) and by
     * handleMessage, which reads them back.
     */
    private final String keySpeed = "speed";
    private final String keyUnit = "unit";
    private final String keyToast = "toast";
    private final String keyTodayData = "today_data";
    private final String keyTodayTime = "today_time";
    private final String keyTodayTotalData = "today_total_data";
    private final String keyTodayTotalTime = "today_total_time";
    //current speed of the kb/s
    private final String keySpeedNum = "speed_num";
    /**
     * "#0.00" always prints at least one integer digit and exactly two decimals, so 0.5 becomes
     * "0.50".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * True from startSpeedTest until stopSpeedTest; a click on the speed button stops the test
     * while true and starts one while false.
     */
    private boolean running = false;

    /**
     * Both extras go to showSsid, where a non-empty nickname wins over the ssid.
     */
    public static void launch(Context context, String ssid, String nickname) {
        Intent intent = new Intent(context, PageMeasureSpeed.class);
        intent.putExtra("ssid", ssid);
        intent.putExtra("nickname", nickname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usewifi_page_measure_speed);

        initViews();

        if (getIntent() != null) {
            showSsid(getIntent());
        }

        // The Handler is created here in onCreate, so it runs handleMessage on the main thread. It
        // must exist before the measurer and poll thread start, because both post to it straight
        // away.
        handler = new Handler(this);
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        speedTester = new SpeedMeasurer(this);
        speedTester.setListener(this);
        pollThread = new SpeedPollThread();
        pollThread.setActive(true);
        pollThread.start();
        // A test starts automatically on opening, without the statistic record that a button start
        // makes.
        startSpeedTest();
    }

    @Override
    protected void onDestroy() {
        // manual is true so that the measurer's own stop() is also called.
        stopSpeedTest(true);
        // The loop sees the flag at its next check, which can be up to 10 seconds later while the
        // thread sleeps.
        pollThread.setActive(false);
        // A null token removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.speedButton:
                if (running) {
                    stopSpeedTest(true);
                } else {
                    // Recorded only for tests the user starts with the button.
                    AnchorStatistic.getInstance().record(600, 0L);
                    startSpeedTest();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Error path: shows the message if it is non-empty, then resets the UI without calling
            // the measurer's stop().
            case msgToast:
                String text = msg.getData().getString(keyToast);
                if (!TextUtils.isEmpty(text)) {
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                }
                stopSpeedTest(false);
                break;
            case msgSpeed:
                Bundle bundle = msg.getData();
                // The circle is updated for every status, including status 3, using the converted
                // value from buildSpeedBundle.
                updateSpeedCircle(bundle.getDouble(keySpeedNum));
                // arg1 is the measurer status: 1 is an intermediate reading, 2 is the final result
                // and ends the test, 3 means still connecting. arg2 (percent) is not read.
                if (msg.arg1 == 1) {
                    speedText.setText(bundle.getString(keySpeed));
                    unitText.setText(bundle.getString(keyUnit));
                    speedText.setVisibility(View.VISIBLE);
                    unitText.setVisibility(View.VISIBLE);
                } else if (msg.arg1 == 2) {
                    speedText.setText(bundle.getString(keySpeed));
                    unitText.setText(bundle.getString(keyUnit));
                    speedText.setVisibility(View.VISIBLE);
                    unitText.setVisibility(View.VISIBLE);
                    // A final result ends the test. manual is false because the measurer has
                    // already finished.
                    stopSpeedTest(false);
                } else if (msg.arg1 == 3) {
                    // This exact text is what stopSpeedTest compares against to tell that no
                    // reading has arrived yet.
                    speedText.setText(R.string.label_web_check_connecting);
                    speedText.setVisibility(View.VISIBLE);
                    unitText.setVisibility(View.INVISIBLE);
                }
                break;
            case msgDisconnected:
                // Only a toast is shown, and test state is left alone; it repeats on every poll
                // while Wi-Fi stays disconnected.
                ToastUtils.getInstance().showToastRes(R.string.toast_web_check_exception_disconnect);
                break;
            case msgTodayStats:
                Bundle b = msg.getData();
                todayTimeText.setText(b.getString(keyTodayTime));
                todayDataText.setText(b.getString(keyTodayData));
                totalDataText.setText(b.getString(keyTodayTotalData));
                totalTimeText.setText(b.getString(keyTodayTotalTime));
                break;
            default:
                break;
        }

        // Returning true marks every message as handled, known or not.
        return true;
    }

    /**
     * @param stat speed test status
     * @param kbs speed value
     */
    @Override
    public void onSpeed(int stat, double kbs, int percent) {
        // The status goes in arg1 and the percent in arg2, where handleMessage reads them.
        Message msg = handler.obtainMessage(msgSpeed, stat, percent);
        msg.setData(buildSpeedBundle(kbs));
        handler.sendMessage(msg);
    }

    @Override
    public void onError(String message) {
        Message msg = handler.obtainMessage(msgToast);
        Bundle b = new Bundle();
        b.putString(keyToast, message);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    private Bundle buildSpeedBundle(Double kbs) {
        Bundle b = new Bundle();
        // The value is scaled by 1000/1024 and then switched to MB/s from 1024. For example, 512
        // gives 500.00 kb/s, while 2048 gives 2000, which is shown as 2000/1024 = "1.95" MB/s. The
        // scaled value is also stored for the circle.
        Double kbs2 = kbs * 1000 / 1024;
        b.putDouble(keySpeedNum, kbs2);
        if (kbs2 >= 1024) {
            Double mbs = kbs2 / 1024;
            b.putString(keySpeed, decimalFormat.format(mbs));
            b.putString(keyUnit, getString(R.string.label_common_unit_mbs));
        } else {
            b.putString(keySpeed, decimalFormat.format(kbs2));
            b.putString(keyUnit, getString(R.string.label_common_unit_kbs));
        }
        return b;
    }

    private void startSpeedTest() {
        if (speedTester != null) {
            speedTester.start();
        }
        // The unit stays hidden until the first reading, because only the "starting" text is
        // shown.
        startButton.setText(R.string.btn_web_check_stop_test);
        speedText.setText(R.string.label_web_check_starting_test);
        unitText.setVisibility(View.INVISIBLE);
        running = true;
        rotateImage.startAnimation(rotateAnimation);
        rotateImage.setVisibility(View.VISIBLE);
    }

    /**
     * manual decides whether speedTester.stop() is called. Callers pass false when the measurer
     * has already ended with a final result or an error.
     */
    private void stopSpeedTest(boolean manual) {
        if (speedTester != null) {
            if (manual) {
                speedTester.stop();
            }
        }
        startButton.setEnabled(true);
        startButton.setText(R.string.btn_web_check_start_test);
        running = false;
        rotateImage.clearAnimation();
        rotateImage.setVisibility(View.INVISIBLE);
        // If no reading ever arrived, the label still shows the connecting or starting text; it is
        // then replaced by the default speed in kb/s. Otherwise the last measured value stays on
        // screen. The check compares rendered strings.
        if (speedText.getText().toString().equals(getString(R.string.label_web_check_connecting))
                || speedText.getText().toString().equals(getString(R.string.label_web_check_starting_test))) {
            speedText.setText(R.string.label_web_check_speed_default_speed);
            unitText.setText(R.string.label_common_unit_kbs);
            unitText.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        setOnClick(R.id.ib_back);

        ssidText = (TextView) findById(R.id.tv_ssid);
        speedCircle = (LevelCircleImage) findById(R.id.iv_speed_circle);
        rotateImage = (ImageView) findById(R.id.iv_rotate_circle);
        speedText = (TextView) findById(R.id.tv_speed);
        unitText = (TextView) findById(R.id.tv_unit);
        startButton = (Button) setOnClick(R.id.speedButton);
        todayTimeText = (TextView) findById(R.id.tv_today_time);
        todayDataText = (TextView) findById(R.id.tv_today_data);
        totalTimeText = (TextView) findById(R.id.tv_total_time);
        totalDataText = (TextView) findById(R.id.tv_total_data);
    }

    private void showSsid(Intent intent) {
        String ssid = intent.getStringExtra("ssid");
        String nickname = intent.getStringExtra("nickname");
        // A non-empty nickname is shown in place of the ssid.
        if (!TextUtils.isEmpty(nickname)) {
            ssidText.setText(nickname);
        } else {
            ssidText.setText(ssid);
        }
    }

    /**
     * kbs is in kb/s. Below 1024, level = kbs/36, giving 0 to 28 (500 gives 13). From 1024, level = 27
     * + (kbs - 1024)/329, using integer division (2048 gives 30). The level is capped at 55, which
     * is reached at 10236.
     */
    private void updateSpeedCircle(double kbs) {
        int level = 0;
        //when speed < 1MB, level increases for 1 every 36 kb/s
        if (kbs < 1024) {
            // 1024/28
            level = (int) kbs / 36;
        } else {
            //when speed >= 1MB, level increases 1 for every 329 kb/s above 1MB.
            // there are only 55 levels in all.
            level = 27 + (int) (kbs - 1024) / 329;
            if (level > 55) {
                level = 55;
            }
        }
        // At the 1024 boundary the level goes from 28 (1023/36) down to 27.
        speedCircle.setLevel(level);
    }

    /**
     * Polling loop on its own thread. Each pass posts either the usage statistics or a disconnect
     * message to the outer handler, then sleeps 10 seconds. It runs while active is true.
     */
    private class SpeedPollThread extends Thread {
        /**
         * volatile so that the false written by onDestroy on the main thread is seen by the loop.
         */
        private volatile boolean active = false;

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public void run() {
            while (active) {
                if (WifiHelper.getInstance(getApplicationContext()).isWifiConnected()) {
                    String ssid = WifiHelper.getInstance(getApplicationContext()).getCurrentSsid();
                    long[] stat = WifiStatistic.getInstance().getUsageSummary(ssid);
                    // A null summary is shown as zeros, so the labels still update. Only indices 0
                    // to 3 are read: today's time, today's data, total time, total data.
                    if (stat == null) {
                        stat = new long[]{0, 0, 0, 0, 0, 0};
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(keyTodayTime, formatDuration(stat[0]));
                    bundle.putString(keyTodayData, formatBytes(stat[1]));
                    bundle.putString(keyTodayTotalTime, formatDuration(stat[2]));
                    bundle.putString(keyTodayTotalData, formatBytes(stat[3]));
                    Message msg = new Message();
                    msg.what = msgTodayStats;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }else{
                    Message msg = new Message();
                    msg.what = msgDisconnected;
                    handler.sendMessage(msg);
                }
                try {
                    // An interrupted sleep is only logged, and the loop keeps going while active.
                    Thread.sleep(10000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The thresholds are strict, so exactly 1024 bytes prints as "1024" in bytes, while 1536
     * prints as "1.50" in kb. Each step divides by 1024, 1024², or 1024³.
     */
    private String formatBytes(long bytes) {
        if (bytes > 1073741824L) {
            return decimalFormat.format((double) bytes / 1073741824) + getString(R.string.label_common_unit_gb);
        } else if (bytes > 1048576L) {
            return decimalFormat.format((double) bytes / 1048576) + getString(R.string.label_common_unit_mb);
        } else if (bytes > 1024L) {
            return decimalFormat.format((double) bytes / 1024) + getString(R.string.label_common_unit_kb);
        } else {
            return bytes + getString(R.string.label_common_unit_b);
        }
    }

    private String formatDuration(long time) {
        // The input is in milliseconds and is truncated to whole seconds. Above 3600 seconds the
        // result shows hours plus minutes, so 5,400,000 ms gives 1 hour 30 min. Exactly 3600
        // seconds gives 60 min, and under 60 seconds gives 0 min.
        time = time / 1000L;
        if (time > 60L * 60L) {
            return time / 3600 + getString(R.string.label_common_unit_hour) + time % 3600 / 60 + getString(R.string.label_common_unit_min);
        } else {
            return time / 60 + getString(R.string.label_common_unit_min);
        }
    }
}
