package com.soldetra.soldetra.ui.usewifi;

import android.app.Activity;

import com.soldetra.release.R;
import com.soldetra.soldetra.net.ServerSettings;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a download test of about five seconds. A checker thread downloads the first URL and counts
 * its bytes, two reader threads load the other URLs to add traffic, and MeasureThread polls every
 * 500 ms and reports through SpeedListener.
 */
public class SpeedMeasurer {

    /**
     * Index 0 is the measured file and must be larger than 1 MB, or the test stops with the login
     * message. Indices 1 and 2 are only read to load the link.
     */
    private static String[] downloadUrls = {
            "http://gdown.baidu.com/data/wisegame/6f9153d4a8d1f7d8/QQ.apk",
            "http://dldir1.qq.com/qqfile/QQforMac/QQ_V3.1.1.dmg",
            "http://dldir1.qq.com/weixin/android/weixin6322android821.apk"
    };

    /**
     * Stage 1 is an interim reading, 2 the final one, and 3 means no bytes yet. percent is
     * step * 10, so 0 to 100. Speeds are bytes per millisecond, so 1 equals 1000 bytes
     * per second.
     */
    public interface SpeedListener {
        public void onSpeed(int stage, double kbytes, int percent);
        public void onError(String msg);
    }

    protected final String TAG = this.getClass().getName();
    private final boolean legacyMode;
    private MeasureThread measureThread;
    private Activity activity;
    private SpeedListener listener;

    /**
     * Static, so every instance shares it. The readers poll only this flag, and any checker's
     * requestStop flips it.
     */
    private static boolean stopRequested = false;

    private void log(String TAG, String msg) {
    }

    public SpeedMeasurer(Activity activity) {
        legacyMode = false;
        this.activity = activity;
        this.measureThread = null;
    }

    public long getTrafficBytes() {
        return activity != null ? WifiHelper.getInstance(activity).getTrafficCounter().getTotalBytes() : 0;
    }

    public void setListener(SpeedListener listener) {
        this.listener = listener;
    }

    /**
     * A thread left from an earlier start keeps running; only the field is replaced.
     */
    public synchronized void start() {
        log("Main Thread", "start measure speed");
        measureThread = new MeasureThread();
        measureThread.start();
    }

    /**
     * The thread notices within one 500 ms sleep and then reports errorMessage through onError,
     * which is empty when nothing set it.
     */
    public synchronized void stop() {
        log("Main Thread", "stop measure speed manually");
        if (measureThread != null) {
            measureThread.requestStop(true);
        }
        measureThread = null;
    }

    public void notifyProgress(int stage, double kbytes, int percent) {
        // A negative rate is turned positive, so listeners never receive a negative value.
        if (kbytes < 0) {
            kbytes = -kbytes;
        }
        if (listener != null) {
            listener.onSpeed(stage, kbytes, percent);
        }
    }

    public void notifyError(String msg) {
        if (listener != null) {
            listener.onError(msg);
        }
    }

    // a measure thread that controls all downloads
    private class MeasureThread extends Thread {
        // for guarding errors
        private WebCheckThread checker;

        // for traffic bytes
        // traffic bytes when the download starts
        private long startBytes = 0;
        // this variable stores the current traffic bytes
        private long currentBytes = 0;
        // this variable stores the previous traffic bytes
        private long previousBytes = 0;

        // should we stop the connection?
        private boolean finished = false;

        // error message
        private String errorMessage = "";

        // for received bytes from other threads
        private long receivedBytes = 0;
        private long lastReceivedBytes = 0;
        // target bytes to accomplish
        private long targetBytes = 1000;

        // for the speed
        private Double speed = 0.0;
        private Double averageSpeed = 0.0;

        // for time
        private long startTime = 0;
        private long endTime = 0;
        private long lastTime = 0;
        private long now = 0;

        // for step; will be used in the callback
        private int step = 0; // ranges from 0 to 10

        public MeasureThread() {
        }

        public void requestStop(boolean stop) {
            finished = stop;
        }

        @Override
        public void run() {
            // open one thread to check web status (to guard errors)
            checker = new WebCheckThread(MeasureThread.this);
            // Clears the shared flag left by a previous run so the new readers keep reading.
            checker.requestStop(false);
            checker.start();

            // measure thread
            while (!finished) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    log("MeasureThread", "caught InterruptedException when sleep(500L)");
                    // An interrupt ends polling without any listener call, but the checker is
                    // still stopped below.
                    break;
                }

                // if the measure is declared finished manually, we should get out of this loop
                if (finished) {
                    notifyError(errorMessage);
                    break;
                }

                // receivedBytes only grows after markStart, so the branches below can rely on
                // startTime being set.
                if (receivedBytes == 0) {
                    // handling the case that there is no traffic
                    notifyProgress(3, 0.0, 0);
                    continue;
                } else if (receivedBytes >= targetBytes && endTime > 0) {
                    // normal finish
                    finished = true;
                    // endTime is set only when the checker's read loop ends; until then the poll
                    // goes on below. Only a non-positive span ends the run with an empty error.
                    if (endTime - startTime <= 0) {
                        notifyError("");
                        log("MeasureThread", "caught divided by zero exception");
                        break;
                    }
                    // The integer division happens before the cast: 3,000,000 bytes in 7,000 ms
                    // gives 428, not 428.57.
                    averageSpeed = (double) (targetBytes / (endTime - startTime));

                    // estimated speed by traffic bytes
                    double estSpeed = (double) (currentBytes - startBytes) / (double) (now - startTime);

                    notifyProgress(2, estSpeed, 100);
                    break;
                } else {
                    // check if time is reached
                    now = System.currentTimeMillis();

                    // get consumed bytes
                    currentBytes = getTrafficBytes();

                    // calculate download speed
                    if (now - startTime < 5000) {
                        // measure speed per 500 ms
                        if (!finished) {
                            // Example: 128,000 bytes over 500 ms gives 256, about 256,000 bytes
                            // per second.
                            speed = (receivedBytes - lastReceivedBytes) / (double) (now - lastTime);

                            // and get consumed traffic bytes from phone's buildin counter
                            double estSpeed = (currentBytes - previousBytes) / (double) (now - lastTime);
                            // step grows by one per 500 ms; using 10 as the max step
                            step = (step < 10 ? step + 1 : step);
                            notifyProgress(1, estSpeed, step * 10);

                            lastReceivedBytes = receivedBytes;
                            previousBytes = currentBytes;
                            lastTime = now;
                        }
                    } else {
                        // 5 seconds or more, we finish it
                        finished = true;
                        averageSpeed = (double) receivedBytes / (double) (now - startTime);

                        // and get consumed traffic bytes from phone's built-in counter
                        double estSpeed = (currentBytes - startBytes) / (double) (now - startTime);

                        notifyProgress(2, estSpeed, 100);
                    }
                }
            }

            // stop connection thread at last
            if (checker != null) {
                // This also raises the shared flag, which stops the reader threads at their next
                // read.
                checker.requestStop(true);
            }

            // Runs the outer stop, which drops measureThread from the outer instance.
            SpeedMeasurer.this.stop();
        }
    }

    // checks the wifi connection and downloads the measured file
    private class WebCheckThread extends Thread {
        private boolean stopped;
        private MeasureThread measure;
        /**
         * This is only a connect timeout; reads can wait without limit.
         */
        public final int timeout = 5000;

        public WebCheckThread(MeasureThread measure) {
            this.measure = measure;
        }

        /**
         * Through the static flag, stopping any checker also stops every reader of every instance.
         */
        public void requestStop(boolean stop) {
            this.stopped = stop;
            SpeedMeasurer.stopRequested = stop;
        }

        public void setMessage(String msg) {
            if (measure != null) {
                measure.errorMessage = msg;
            }
        }

        public void addBytes(int bytes) {
            if (measure != null) {
                measure.receivedBytes += bytes;
            }
        }

        public void setTargetBytes(long bytes) {
            if (measure != null) {
                measure.targetBytes = bytes;
            }
        }

        public void markStart() {
            if (measure != null) {
                measure.startTime = System.currentTimeMillis();
                measure.lastTime = measure.startTime;
                // get the traffic bytes when starting
                measure.startBytes = getTrafficBytes();
                measure.previousBytes = measure.startBytes;
            }
        }

        public void markEnd() {
            if (measure != null) {
                measure.endTime = System.currentTimeMillis();
            }
        }

        @Override
        public void run() {
            log("ConnectionThread", "run begin");

            // no wifi connection
            if (!WifiHelper.getInstance(activity).isWifiConnected()) {
                setMessage(activity.getResources().getString(R.string.toast_web_check_exception_no_wifi));
                log("ConnectionThread", "no wifi connection now");
                if (measure != null) {
                    measure.requestStop(true);
                }
                return;
            }

            URL serverUrl;
            HttpURLConnection connection = null;
            InputStream input = null;

            try {
                String url = ServerSettings.rewrite(downloadUrls[0]);
                serverUrl = new URL(url);

                try {
                    connection = (HttpURLConnection) serverUrl.openConnection();
                    connection.setConnectTimeout(timeout);
                    // getContentLength is -1 when the length is unknown. That also falls under the
                    // 1 MB check (1,048,576 bytes) and ends the test.
                    long length = connection.getContentLength();

                    // a body of at most 1 MB means a login page came back instead of the file
                    if ((length <= 1024 * 1024)) {
                        setMessage(activity.getResources().getString(R.string.toast_web_check_exception_need_login));
                        log("ConnectionThread", "need login, return length is " + length);
                        if (measure != null) {
                            measure.averageSpeed = 0.0;
                            measure.requestStop(true);
                        }
                        return;
                    }

                    // Open some threads to download files
                    for (int i = 1; i < 3; i++) {
                        new TrafficReader(downloadUrls[i]).start();
                    }

                    // Open the original connection at last
                    input = connection.getInputStream();

                    // connect to the URL
                    connection.connect();

                    // set target bytes
                    setTargetBytes(length);

                    // Timing starts after the response has arrived, so connection setup does not
                    // lower the rate.
                    markStart();

                    // read and count the data
                    byte[] buf = new byte[256];
                    int bytesRead;
                    if (connection.getResponseCode() < 400) {
                        // The loop ends on stop, end of stream or an exception. stopped is set
                        // when MeasureThread finishes.
                        while (!stopped && input != null) {
                            bytesRead = input.read(buf);
                            if (bytesRead <= 0) {
                                break;
                            }
                            addBytes(bytesRead);
                        }
                    } else {
                        setMessage(activity.getResources().getString(R.string.toast_web_check_exception_timeout));
                        log("ConnectionThread", "getResponseCode() is " + connection.getResponseCode());
                        if (measure != null) {
                            measure.requestStop(true);
                        }
                        return;
                    }

                    // Also reached when the loop left early because of a stop.
                    markEnd();

                } catch (IOException e) {
                    e.printStackTrace();
                    setMessage(activity.getResources().getString(R.string.toast_web_check_exception_fail));
                    log("ConnectionThread", "caught IOException when setup connection");
                    if (measure != null) {
                        measure.requestStop(true);
                    }
                    return;

                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            log("ConnectionThread", "caught IOException when close input stream");
                            if (measure != null) {
                                measure.requestStop(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("ConnectionThread", "caught unknown exception");
                if (measure != null) {
                    measure.requestStop(true);
                }
                return;
            }

            // With an empty message, any later stop is reported as an error with no text.
            setMessage("");
        }
    }

    // downloads and discards a file to add parallel traffic
    private class TrafficReader extends Thread {
        private String url;
        private final int timeout = 5000;

        public TrafficReader(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream input = null;

            try {
                URL serverUrl = new URL(ServerSettings.rewrite(url));

                try {
                    connection = (HttpURLConnection) serverUrl.openConnection();
                    connection.setConnectTimeout(timeout);
                    input = connection.getInputStream();
                    // connect to the URL
                    connection.connect();

                    // discard the data
                    byte[] buf = new byte[256];
                    if (connection.getResponseCode() < 400) {
                        while (!stopRequested && input != null && input.read(buf) > 0) {
                        }
                    } else {
                        log("ConnectionThread", "getResponseCode() is " + connection.getResponseCode());
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
