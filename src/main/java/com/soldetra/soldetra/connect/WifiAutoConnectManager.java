/*
 * Watches the device's Wi-Fi connection from a process-wide singleton that is driven by repeated
 * onTick calls. While the app is in the foreground it scans, picks a configured network from the
 * scan results through U9SmartWifi, and saves that network's configuration so the device connects.
 * onNewWifiConnected, onWifiLost and scheduleConnectCheck only set the pendingConnect or
 * shouldConnect flags, and the next tick acts on them. Per-SSID failure counts and user-disconnect
 * times filter the candidates. Web reachability results, from onNetworkLoadUpdate or an async auth
 * attempt, are reported back through updateCurrentAp. The tick counter sets the pace: most checks
 * run only on every 5th, 10th, 60th or 300th tick, and global switches live in static ThrottleGate
 * fields.
 */
package com.soldetra.soldetra.connect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.soldetra.soldetra.monitor.MotionDetector;
import com.soldetra.soldetra.connect.settings.ConnectSettings;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.nativemethod.wifi.U9SmartWifi;
import com.soldetra.soldetra.support.MyGeneralIntegerCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.usewifi.wifimap.WifiLocationManager;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiBroadcasts;
import com.soldetra.soldetra.wifi.WifiHelper;
import com.soldetra.soldetra.wifi.preferences.LanPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiAutoConnectManager implements MotionDetector.MotionListener {

    private final String TAG = this.getClass().getName();

    /**
     * Created lazily by getOrCreate. getInstance returns null before that and after release.
     */
    private static WifiAutoConnectManager instance = null;

    /**
     * Holds the four latest signal levels on the 0–100 scale, oldest first. After a disconnect
     * every slot holds 101.
     */
    private final int[] signalHistory;
    // for lowering the rate of most checking
    private int tickCount;
    private final boolean hasNetworkLoad;
    private final boolean hasTrafficLoad;
    /**
     * Set by onNewWifiConnected when a different SSID connects. onTick handles it once the
     * connection is up and then clears it.
     */
    private boolean pendingConnect;
    /**
     * Set by requestConnect. The next foreground tick consumes and clears it, whether or not a
     * connect was started.
     */
    private boolean shouldConnect;

    /**
     * These values are compared against apState.level. notifyUserActionWithSsid with flag 1 sets
     * the level to stateOn.
     */
    private static final int stateOn = 1;
    private static final int stateOff = -1;

    /**
     * Maps an SSID to the number of countFailure calls for it. At 3 or more, getSmartCandidates
     * drops the SSID until a flag-0 update in recordApState removes the entry.
     */
    private Map<String, Integer> failCounts = new HashMap<>();
    /**
     * Maps an SSID to the time of a user disconnect. The SSID stays out of the candidates for
     * 600000 ms, but only while it has no fail count.
     */
    private Map<String, Long> disconnectTimes = new HashMap<>();
    /**
     * Per-instance gate holding level, throttled and enabled, plus tryAcquire for pacing scans.
     * The global switches are static fields of the same class.
     */
    private ThrottleGate apState = new ThrottleGate();


    private MotionDetector motionDetector = null;
    private WifiHelper wifiHost;
    /**
     * Records the network that was left, either by a user disconnect or by the fallback switch in
     * tryWebAuthFallback.
     */
    private ConnectAttempt lastDisconnected = null;
    /**
     * Tracks the connection currently being watched. It is created when a pending connect is
     * accepted and cleared by updateSignalHistory once Wi-Fi is down.
     */
    private ConnectAttempt currentConnection = null;

    private boolean enabledFlag;
    /**
     * Keeps only one authAsync call outstanding. It is set before the call starts and cleared at
     * the end of its callback.
     */
    private boolean connectCallbackRunning;
    /**
     * Marks the start of the interval that is recorded to AnchorStatistic every 60 ticks.
     */
    private long lastReportTime;
    private boolean retryFlag = false;
    private ConnectSettings settings;
    private U9SmartWifi smartWifiHelper;

    private WifiAutoConnectManager(WifiHelper wifiHelper) {
        enabledFlag = false;
        hasNetworkLoad = false;
        hasTrafficLoad = false;
        tickCount = 0;
        pendingConnect = false;
        shouldConnect = false;
        connectCallbackRunning = false;

        // All four slots start at 100 rather than the 101 disconnect marker, so the first
        // connected sample shifts in without triggering the refill.
        signalHistory = new int[]{100, 100, 100, 100};

        settings = null;
        smartWifiHelper = new U9SmartWifi();
        lastReportTime = System.currentTimeMillis();

        wifiHost = wifiHelper;
        // Building the singleton registers it as the motion listener and starts listening;
        // getSmartCandidates later reads MotionDetector.isWalking to choose its signal threshold.
        motionDetector = MotionDetector.getInstance();
        motionDetector.setListener(this);
        motionDetector.startListening();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. On later calls the
     * wifiHelper argument is ignored.
     */
    public static synchronized WifiAutoConnectManager getOrCreate(WifiHelper wifiHelper) {
        if (null == instance) {
            instance = new WifiAutoConnectManager(wifiHelper);
        }
        return instance;
    }

    public static synchronized WifiAutoConnectManager getInstance() {
        return instance;
    }

    /**
     * The next getOrCreate then builds a new instance with the helper it is given.
     */
    public static void release() {
        instance = null;
    }

    /**
     * The order of steps per tick is: handle a pending connection, run the foreground-only work
     * (scan, connect, state checks, signal history, the 5-tick load checks), then the 60-tick
     * statistics report, which runs in foreground and background alike.
     */
    public synchronized void onTick() {

        tickCount = tickCount + 1;

        // Acts only after Wi-Fi reports connected, so the SSID, BSSID and level read below belong
        // to the new network.
        if (pendingConnect && wifiHost.isWifiConnected()) {

            if (!isCurrentApShouldBeUsed()) {
                wifiHost.disconnectCurrent();
                log(2, "work", "!isCurrentApShouldBeUsed");
            } else {
                // startChecking sets the web state to 200, so checkInternetOk and checkNetworkLoad
                // treat the connection as unverified until a result arrives.
                currentConnection = new ConnectAttempt(wifiHost.getCurrentSsid(),
                        wifiHost.getCurrentBssid(), wifiHost.getCurrentSignalLevel(100));
                currentConnection.startChecking();
                // When apState.level is 1, set by notifyUserActionWithSsid with flag 1, the
                // attempt is marked as fallback and U9SmartWifi receives flag 4 before the usual
                // flag 0.
                if (stateOn == apState.level) {
                    currentConnection.setFallbackMode();
                    updateCurrentAp(4);
                }
                updateCurrentAp(0);
            }

            // Resetting the gate and clearing the flag means each new connection is handled once.
            apState.reset();
            pendingConnect = false;
        }

        // Without a context, or while the app is in the background, no scan, connect or check runs
        // on this tick.
        Context context = MyApplication.getAppContext();
        if (null == context) {
        } else if (!AppUtils.isForeground(context)) {
        } else {
            // apState.tryAcquire decides from the tick count whether a scan is due now.
            if (apState.tryAcquire(tickCount)) {
                log(2, "work", "needToScanWhenForeground");
                wifiHost.startScan();
            }
            if (shouldConnect) {
                // A connect starts only when the device is neither connected nor connecting, and
                // it uses the first entry in the order U9SmartWifi returned.
                if (!wifiHost.isWifiConnected() && wifiHost.isDisconnected()) {
                    List<U9LocalWifi> list = getCandidates();

                    log(2, "work", "shouldConnectWifi, list size is " + list.size());
                    if (!list.isEmpty()) {
                        U9LocalWifi item = list.get(0);
                        // Level 0 marks an automatic connect, so the pending-connect branch above
                        // will not take the level-1 fallback path for it.
                        apState.setLevel(0);
                        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_SMART_WIFI_AUTO_CONNECT, 0L);
                        wifiHost.saveWifiConfig(item.getSsid(), item.getBssid(), item.getEncryptionType(), item.getLevel());
                    }
                }
                // Cleared even when there was no candidate, so a new requestConnect must set it
                // again.
                shouldConnect = false;
            }

            checkWifiState();

            updateSignalHistory();

            // These checks run on every 5th tick while connected, for example at ticks 5, 10 and
            // 15.
            if ((tickCount % 5 == 0) && wifiHost.isWifiConnected()) {
                checkNetworkLoad();

                checkInternetOk();
            }
        }

        // The elapsed time is recorded under the foreground type when MainActivity.loaded is false
        // and under the background type when it is true. The interval then restarts.
        if (tickCount % 60 == 0) {
            if (!MainActivity.loaded) {
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_STAY_FOREGROUND_TIME, System.currentTimeMillis() - lastReportTime);
            } else {
                AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_STAY_BACKGROUND_TIME, System.currentTimeMillis() - lastReportTime);
            }
            lastReportTime = System.currentTimeMillis();
        }
    }

    /**
     * These setters write static ThrottleGate fields, so they take effect whether or not an instance
     * exists.
     */
    public static void setTurnOn(boolean turnOn) {
        if (null != instance) {
            instance.log(2, "setTurnOn", "on = " + turnOn);
        }
        ThrottleGate.TURN_ON = turnOn;
    }

    public static void setDirty(boolean dirty) {
        ThrottleGate.dirty = dirty;
    }

    public static void setClosed(boolean closed) {
        ThrottleGate.closed = closed;
    }

    /**
     * A null SSID is ignored. Reconnecting to the tracked SSID is also ignored, so its
     * ConnectAttempt and web state are kept. Any other SSID sets pendingConnect for the next tick.
     */
    public void onNewWifiConnected() {
        String ssid = wifiHost.getCurrentSsid();

        log(2, "notifyConnectNewWifi", "enter, ssid = " + ssid);
        if (null == ssid) {
            log(2, "notifyConnectNewWifi", "connected ssid is null, exit");
        } else if (null != currentConnection && ssid.equals(currentConnection.getSsid())) {
            log(2, "notifyConnectNewWifi", "connected ssid is the same, " + ssid);
        } else {
            pendingConnect = true;
        }
    }

    public void onWifiStateChanged() {

    }

    public void onWifiLost() {
        requestConnect();
    }

    /**
     * Runs on a new thread so the wait in waitForConnection(1500) does not block the caller. A
     * connect is requested only when that call returns true.
     */
    public void scheduleConnectCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (wifiHost.waitForConnection(1500)) {
                    requestConnect();
                }
            }
        }).start();
    }

    /**
     * When throttled is true, tryWebAuthFallback skips the auth attempt.
     */
    public void setIgnoreUnsafe(boolean ignore) {
        apState.throttled = ignore;
    }

    /**
     * Flag 1 sets apState.level to 1, which is read at the next pending connect. Flag 2 runs the
     * user-disconnect handling. Any other flag is ignored.
     */
    public void notifyUserActionWithSsid(String ssid, int flag) {
        log(2, "notifyUserActionWithSsid", "action is " + flag + ", " + ssid);
        switch (flag) {
            case 1:
                apState.setLevel(1);
                break;
            case 2:
                onUserDisconnect(ssid);
                break;
            default:
                break;
        }
    }

    /**
     * Changing the auto-join switch also restarts the gate's count.
     */
    public void setNetworkAutoJoin(boolean flag) {
        apState.enabled = flag;
        apState.resetCount();
    }

    /**
     * A missing SSID starts at 0, so the first call stores 1, and the third call reaches the
     * exclusion threshold of 3 in getSmartCandidates.
     */
    public void countFailure(String ssid) {
        int count = 0;
        if (failCounts.containsKey(ssid)) {
            count = failCounts.get(ssid);
        }
        count++;
        failCounts.put(ssid, count);
    }

    @Override
    public void onWalkingChanged(String s) {

    }

    // the first param: 0 means the web is reachable, anything else is a failure
    public synchronized void onNetworkLoadUpdate(int apState, String ssid, String bssid, long latency) {
        // Once MainActivity.initialized is true, nothing happens here. The parameter apState
        // shadows the field. On 0 the attempt's web state becomes 0 and its check time is stamped,
        // flag 3 is reported, and the current network is passed to WifiLocationManager. On any
        // other value that value is stored, so isWebOk turns false, and flag 2 is reported.
        if (!MainActivity.initialized) {
            switch (apState) {
                case 0:
                    if (null != currentConnection) {
                        currentConnection.setWebState(apState);
                    }
                    updateCurrentAp(3);
                    WifiLocationManager locator = WifiLocationManager.getInstance();
                    if (null != locator) {
                        U9LocalWifi localWifi = buildCurrentWifi();
                        if (null != localWifi) {
                            locator.locate(localWifi);
                        }
                    }
                    break;
                default:
                    log(2, "updateNetworkLoad", "not OK, " + ssid + "-" + bssid + ", load is " + latency);
                    if (null != currentConnection) {
                        currentConnection.setWebState(apState);
                    }
                    updateCurrentAp(2);
                    break;
            }
        }
    }

    // ----- private functions -----

    private void checkWifiState() {

        // If Wi-Fi is disabled or the check is not due, nothing happens. When connected,
        // checkWebAuth runs until auth has passed; after that, a good signal only re-fires the
        // auth broadcast. When not connected, a connect is requested.
        if (!wifiHost.isWifiEnabled()) {
        } else if (!shouldCheckNow()) {
        } else {
            if (wifiHost.isWifiConnected()) {
                if (!AuthManager.authPassed) {
                    checkWebAuth();
                } else {
                    if (wifiHost.getApLevelTester().isApSignalGood()) {
                        WebAuthBroadcasts.sendFire(MyApplication.getAppContext());
                    }
                }
            } else {
                requestConnect();
            }
        }
    }

     /**
      * The check is due every 10 ticks, except when connected with auth passed, when it is due
      * every 300. For example, tick 20 is due while disconnected but not once auth has passed;
      * tick 300 is due in every case.
      */
     private boolean shouldCheckNow() {
        int quotient = this.tickCount;
        if (wifiHost.isWifiConnected()) {
            if (!AuthManager.authPassed) {
                return (quotient % 10 == 0);
            } else {
                return (quotient % 300 == 0);
            }
        } else {
            return (quotient % 10 == 0);
        }
    }

    /**
     * Working traffic while MainActivity.loaded is set counts as success: flag 0 is reported and a
     * post result of 0 is broadcast. Otherwise, in the foreground with a good signal, the auth
     * broadcast is fired.
     */
    private void checkWebAuth() {
        if (wifiHost.isWifiConnected() && wifiHost.getTrafficChecker().isTrafficOk()
                && MainActivity.loaded) {
            updateCurrentAp(0);
            WebAuthBroadcasts.sendPostResult(MyApplication.getAppContext(), 0);
        } else {
            if (AppUtils.isForeground(MyApplication.getAppContext())) {
                if (wifiHost.getApLevelTester().isApSignalGood()) {
                    WebAuthBroadcasts.sendFire(MyApplication.getAppContext());
                }
            }
        }
    }

    /**
     * Only sets the flag, and only in the foreground; onTick performs the actual connect on its
     * next foreground tick.
     */
    private void requestConnect() {
        if (!wifiHost.isWifiConnected() && wifiHost.isDisconnected()) {
             if (AppUtils.isForeground(MyApplication.getAppContext())) {
                log(2, "setShouldConnectWifi", "shouldConnectWifi = true");
                shouldConnect = true;
            }
        }
    }

    /**
     * Levels 1 and 0 count as not busy. Any other level, such as -1 or 2, counts as busy.
     */
    private boolean isApStateBusy() {
        if (stateOn == apState.level) return false;
        if (0 == apState.level) return false;
        return true;
    }

    private boolean isCurrentApShouldBeUsed() {
        synchronized (this) {
            if (ThrottleGate.TURN_ON) {
                if (!isApStateBusy()) {
                    log(2, "isCurrentApShouldBeUsed", "when is " + apState.level);
                } else {
                    U9LocalWifi localWifi = buildCurrentWifi();
                    if (null == localWifi) {
                        log(2, "isCurrentApShouldBeUsed", "null == localWifi");
                    } else {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Action -1 is passed unchanged to U9SmartWifi.getSmartApList.
     */
    private List<U9LocalWifi> getCandidates() {
        return getSmartCandidates(-1);
    }

    /**
     * Returns an empty list when TURN_ON is false or the scan is empty. Otherwise U9SmartWifi's
     * list is pruned, keeping only configured SSIDs whose signal is above the threshold, that are
     * not blocked by failures or a recent user disconnect, and that the DAO reports as available.
     */
    private synchronized List<U9LocalWifi> getSmartCandidates(int action) {
        List<U9LocalWifi> wifis = new ArrayList<>();
        if (ThrottleGate.TURN_ON) {

            List<U9LocalWifi> scanWifis = getScanWifis();

            if (!scanWifis.isEmpty()) {
                // get the smart apList
                List<U9LocalWifi> smList = smartWifiHelper.getSmartApList(scanWifis, action);
                wifis.addAll(smList);

                List<U9LocalWifi> configedWifis = getConfiguredWifis();

                // The loop walks backwards so that remove(i) shifts only entries already visited.
                for (int i = wifis.size() - 1; i >= 0; --i) {
                    U9LocalWifi item = wifis.get(i);
                    String ssid = item.getSsid();

                    boolean found = containsSsid(configedWifis, ssid);

                    if (!found) {
                        wifis.remove(i);
                        continue;
                    }

                    // drop weak signals; the threshold is higher while moving
                    boolean flag = false;
                    // For example, a level of 45 is kept while standing still (above 30) but
                    // dropped while walking (50 or below).
                    if (MotionDetector.isWalking()) {
                        if (item.getLevel() <= 50) {
                            flag = true;
                        }
                    } else {
                        if (item.getLevel() <= 30) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        wifis.remove(i);
                        continue;
                    }

                    // exclude the AP that failed too often or was disconnected by the user recently (in 10min)
                    if (failCounts.containsKey(ssid)) {
                        int count = failCounts.get(ssid);
                        if (count >= 3) {
                            log(2, "getSmartApList", "wifi " + ssid + " has disconnected recently and web NOK");
                            wifis.remove(i);
                            continue;
                        }
                    } else {
                        // This check is reached only when the SSID has no fail count. A disconnect
                        // 300000 ms ago still excludes the SSID; after 600000 ms the entry is
                        // deleted and the SSID stays a candidate.
                        if (disconnectTimes.containsKey(ssid)) {
                            long last = disconnectTimes.get(ssid);
                            long now = System.currentTimeMillis();
                            if (now - last < 600000L) {
                                log(2, "getSmartApList", "wifi " + ssid + " has disconnected recently and web NOK");
                                wifis.remove(i);
                                continue;
                            } else {
                                disconnectTimes.remove(ssid);
                            }
                        }
                    }

                    // The last filter defers to the DAO, which sees only the SSID.
                    boolean available = wifiHost.getWifiDao().isAvailable(ssid);
                    if (!available) {
                        wifis.remove(i);
                        continue;
                    }

                }

            }
        }
        return wifis;
    }

    /**
     * Skipped once MainActivity.initialized is set or when Wi-Fi is not connected. The flags in
     * use are 0 (accepted connection or auth success), 2 (web failure), 3 (load success) and 4
     * (fallback); U9SmartWifi interprets them.
     */
    private synchronized void updateCurrentAp(int flag) {
        if (!MainActivity.initialized) {
            if (wifiHost.isWifiConnected()) {
                U9LocalWifi localWifi = new U9LocalWifi();

                localWifi.setSsid(wifiHost.getCurrentSsid());
                localWifi.setBssid(wifiHost.getCurrentBssid());
                localWifi.setEncryptionType(wifiHost.getCurrentSecurity());
                localWifi.setLevel(wifiHost.getCurrentSignalLevel(100));

                recordApState(localWifi, flag);
            }
        }
    }

    /**
     * Flag 0 clears the SSID's failure and disconnect records, so it can become a candidate again.
     * A negative result from U9SmartWifi is only logged.
     */
    private synchronized void recordApState(U9LocalWifi localWifi, int flag) {
        if (!MainActivity.initialized) {
            if (flag == 0) {
                if (failCounts.containsKey(localWifi.getSsid())) {
                    failCounts.remove(localWifi.getSsid());
                }
                if (disconnectTimes.containsKey(localWifi.getSsid())) {
                    disconnectTimes.remove(localWifi.getSsid());
                }
            }
            int result = smartWifiHelper.updateCurrentAp(localWifi, flag);
            if (result < 0) {
                log(1, "updateCurrentAp WC", "error code is " + result);
            }
        }
    }

    // disconnect by user's chosen
    private synchronized void onUserDisconnect(String ssid) {
        // Every scanned entry with this SSID, one per BSSID, is sent to U9SmartWifi with flag 1.
        // The disconnect time is then stored so getSmartCandidates skips the SSID for 10 minutes.
        List<U9LocalWifi> list = getScanWifis();
        for (U9LocalWifi item : list) {

            if (item.getSsid().equals(ssid)) {
                int result = smartWifiHelper.updateCurrentAp(item, 1);
                log(2, "updateDisconnectByUser", "hate siblings, ssid is "
                        + item.getSsid() + ", error code is " + result);
                if (result < 0) {
                    log(2, "updateDisconnectByUser", "hate siblings error, ssid is "
                            + item.getSsid() + ", error code is " + result);
                }
            }
        }
        disconnectTimes.put(ssid, System.currentTimeMillis());
        // Only the SSID is known here, so the record gets an empty BSSID and level 100.
        String bssid = "";
        int level = 100;
        lastDisconnected = new ConnectAttempt(ssid, bssid, level);

        lastDisconnected.markStartTime();

    }


    /**
     * Falls back when the attempt's web check has not passed and more than 60000 ms have gone by
     * on AppUtils.getTime. A failure result does not restamp the time, so a check started at time
     * t falls back on the first 5th tick after t+60 s.
     */
    private void checkNetworkLoad() {
        if (ThrottleGate.TURN_ON) {
            if (null != currentConnection) {
                if (!currentConnection.isWebOk()) {
                    long now = AppUtils.getTime();
                    if (now - currentConnection.getLastCheckTime() > 60000L) {
                        tryWebAuthFallback();
                    }
                }
            }
        }
    }

    /**
     * Starts one async auth attempt only when none is running, TURN_ON is set, Wi-Fi is connected,
     * auth has not passed, apState is not throttled, a context exists, and the current SSID is not
     * in LanPreferences. If auth fails, the callback switches to another network.
     */
    private synchronized void tryWebAuthFallback() {

        if (!connectCallbackRunning) {
            if (ThrottleGate.TURN_ON) {
                if (wifiHost.isWifiConnected()) {
                    if (AuthManager.authPassed) {
                    } else if (apState.throttled) {
                    } else {

                        Context context = MyApplication.getAppContext();
                        if (null == context) {

                        } else {

                            // get ssid
                            String ssid = wifiHost.getCurrentSsid();
                            if (!LanPreferences.getInstance().contains(context, ssid)) {

                                // The flag is set before the async call so that ticks arriving in
                                // the meantime cannot start a second attempt.
                                connectCallbackRunning = true;

                                AuthManager.getManager().authAsync(context, new MyGeneralIntegerCallBack() {
                                    @Override
                                    public void callBack(int errorCode) {

                                        // A result that arrives after Wi-Fi dropped is ignored. A
                                        // result of 0 marks the web check as passed; any other
                                        // result looks for a favourite network to switch to.
                                        if (wifiHost.isWifiConnected()) {

                                            if (0 == errorCode) {
                                                if (null != currentConnection) {
                                                    currentConnection.setWebState(errorCode);
                                                }
                                            } else {
                                                String ssid = wifiHost.getCurrentSsid();
                                                String bssid = wifiHost.getCurrentBssid();
                                                int strength = wifiHost.getCurrentSignalLevel(100);

                                                List<U9LocalWifi> localWifis = getScanWifis();
                                                List<U9LocalWifi> configedWifis = getConfiguredWifis();
                                                int latestTime = -1;
                                                U9LocalWifi candidateWifi = null;

                                                // pick the scanned favorite AP whose internet worked most recently
                                                for (U9LocalWifi item : localWifis) {
                                                    String key = item.getSsid();
                                                    U9LocalWifi wifi = wifiHost.getWifiDao().findBySsid(key);

                                                    if (null == wifi) {
                                                        continue;
                                                    }

                                                    boolean favor = wifi.isFavorite();
                                                    if (!favor) {
                                                        continue;
                                                    }

                                                    if (ssid.equals(wifi.getSsid())) {
                                                        continue;
                                                    }

                                                    boolean fc = containsSsid(configedWifis, wifi.getSsid());
                                                    if (fc) {
                                                        // latestTime starts at -1, so any favourite with a
                                                        // time of 0 or more can be chosen, and on a tie the
                                                        // first one seen is kept. For example, with times 5
                                                        // and 9, the entry with 9 wins.
                                                        int time = wifi.getInternetOkTime();
                                                        if (time > latestTime) {
                                                            candidateWifi = item;
                                                            latestTime = time;
                                                        }
                                                    } else {
                                                        continue;
                                                    }
                                                }

                                                if (null != candidateWifi) {
                                                    // The network being left is recorded before the
                                                    // candidate's config is saved, which moves the
                                                    // device to the candidate.
                                                    lastDisconnected = new ConnectAttempt(ssid, bssid, strength);
                                                    lastDisconnected.markStartTime();
                                                    wifiHost.saveWifiConfig(candidateWifi.getSsid(), candidateWifi.getBssid(),
                                                            candidateWifi.getEncryptionType(), candidateWifi.getLevel());
                                                }
                                            }
                                        }
                                        // Cleared on every callback path, including when Wi-Fi is
                                        // gone, so later ticks can try again.
                                        connectCallbackRunning = false;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while the attempt still has state 200, meaning no result has arrived, and more
     * than 60000 ms have passed. If the DAO has no positive internet-ok time for the SSID, it
     * sends the LAN notice and restamps the time, so the notice repeats at most once per 60 s.
     * Exceptions are caught and printed.
     */
    private void checkInternetOk() {
        if (ThrottleGate.TURN_ON) {
            try {
                if (null != currentConnection && 200 == currentConnection.getWebState()) {

                    long now = AppUtils.getTime();
                    if (now - currentConnection.getLastCheckTime() > 60000L) {

                        String currSsid = wifiHost.getCurrentSsid();
                        U9LocalWifi localWifi = wifiHost.getWifiDao().findBySsid(currSsid);

                        if (null == localWifi || localWifi.getInternetOkTime() <= 0) {
                            WifiBroadcasts.sendNotifyLanWifi(MyApplication.getAppContext());
                            currentConnection.markCheckTime();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateSignalHistory() {
        if (wifiHost.isWifiConnected()) {
            synchronized (signalHistory) {
                // The array shifts one slot left and the newest level goes last. After a
                // reconnect, [101,101,101,101] plus a reading of 70 becomes [101,101,101,70]; the
                // check below then fills it to [70,70,70,70].
                System.arraycopy(signalHistory, 1, signalHistory, 0, signalHistory.length - 1);
                signalHistory[signalHistory.length - 1] = wifiHost.getCurrentSignalLevel(100);
                // 101 marks samples taken while disconnected
                if (signalHistory[0] == 101) {
                    for (int i = 0; i < signalHistory.length - 1; i++) {
                        signalHistory[i] = signalHistory[signalHistory.length - 1];
                    }
                }
            }
        } else {
            // The marker reset and the clearing of currentConnection happen once per lost
            // connection, because the next disconnected tick finds currentConnection null.
            if (null != currentConnection) {
                log(2, "updateCurrentStrength", "just disconnected " + currentConnection.getSsid() + "-" + currentConnection.getBssid());
                for (int i = 0; i < signalHistory.length; i++) {
                    signalHistory[i] = 101;
                }
                currentConnection = null;
            }
        }
    }

    /**
     * Builds a snapshot from the live connection. Remark, ownership and favourite are copied from
     * the DAO record when one exists for the SSID; a null remark is not copied.
     */
    private U9LocalWifi buildCurrentWifi() {
        String ssid = wifiHost.getCurrentSsid();
        String bssid = wifiHost.getCurrentBssid();
        int strength = wifiHost.getCurrentSignalLevel(100);
        int encrytion = wifiHost.getCurrentSecurity();

        U9LocalWifi localWifi = new U9LocalWifi();
        localWifi.setSsid(ssid);
        localWifi.setBssid(bssid);
        localWifi.setLevel(strength);
        localWifi.setEncryptionType(encrytion);

        U9LocalWifi data = wifiHost.getWifiDao().findBySsid(ssid);
        if (null != data) {
            String remark = data.getRemark();
            if (null != remark) {
                localWifi.setRemark(remark);
            }
            localWifi.setOwnership(data.getOwnership());
            localWifi.setFavorite(data.isFavorite());
        }

        return localWifi;
    }

    /**
     * Uses a linear scan with exact, case-sensitive matching. An empty list always gives false.
     */
    private boolean containsSsid(List<U9LocalWifi> configedWifis, String ssid) {
        for (U9LocalWifi item : configedWifis) {
            if (item.getSsid().equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Quotes are stripped so these SSIDs compare equal to scan SSIDs. No signal level is set on
     * these entries.
     */
    private synchronized List<U9LocalWifi> getConfiguredWifis() {

        List<WifiConfiguration> array = wifiHost.getConfiguredNetworks();
        List<U9LocalWifi> list = new ArrayList<>();

        for (WifiConfiguration item : array) {
            U9LocalWifi localWifi = new U9LocalWifi();
            localWifi.setSsid(WifiHelper.removeQuotes(item.SSID));
            localWifi.setBssid(WifiHelper.removeQuotes(item.BSSID));
            localWifi.setAutoConnect(true);
            int encryption = WifiHelper.getConfigSecurity(item);
            localWifi.setEncryptionType(encryption);
            list.add(localWifi);
        }
        return list;
    }

    /**
     * A null or empty scan gives a new empty list, so callers can iterate without null checks.
     */
    private synchronized List<U9LocalWifi> getScanWifis() {
        List<ScanResult> raws = wifiHost.getScanResults();
        if (null == raws || raws.isEmpty()) {
            return new ArrayList<>();
        }
        List<U9LocalWifi> localWifis = new ArrayList<>();

        for (ScanResult item : raws) {
            U9LocalWifi localWifi = new U9LocalWifi();
            localWifi.setSsid(WifiHelper.removeQuotes(item.SSID));
            localWifi.setBssid(WifiHelper.removeQuotes(item.BSSID));
            localWifi.setEncryptionType(WifiHelper.getScanSecurity(item.capabilities));
            // The scan's level is mapped onto a 0–100 scale, the same scale as the 30 and 50
            // thresholds in getSmartCandidates.
            localWifi.setLevel(WifiHelper.calculateSignalLevel(item.level, 100));
            localWifis.add(localWifi);
        }
        return localWifis;
    }

    private void log(int level, String method, String message) {
    }

}
