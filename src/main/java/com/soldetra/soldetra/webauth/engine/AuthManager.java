/*
 * Central entry point for network checks and captive-portal login: obtain() builds a process-wide
 * singleton holding a PkuAuthEngine for form-post logins and, once a WebView is supplied, a
 * WebAuthEngine for page-based logins. checkNetwork and checkAndAuth start scheduleCheck on a
 * worker thread, which probes connectivity through tryAuthSteps and then moves the shared state
 * field through onAuthSuccess, onPortalNeeded or onNeedLogin, broadcasting each outcome. While the
 * state stays WAITING, checks are rescheduled with growing pauses. authIfNeeded first tries a
 * post-based login and otherwise drives the WebView login, showing it in front after a delay when
 * auto login is enabled.
 */
package com.soldetra.soldetra.webauth.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.support.MyGeneralIntegerCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.SpecialWifiPrefs;
import com.soldetra.soldetra.webauth.WebAuthBroadcasts;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.webauth.probe.InternetChecker;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 作为登录请求事件的统一入口，所有登录请求都通过这个类来响应。
 */
public class AuthManager {
    /**
     * When false, authIfNeeded returns false at once and attempts no login of either kind.
     */
    public static boolean TURN_ON = true;

    // 记录是否处于登录中间阶段
    public static boolean authPassed = false;
    public static boolean webLoginPending = false;
    public static boolean webLoginShowing = false;

    private final String TAG = getClass().getName();

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the window in which isRecentlyAuthed treats an SSID's portal
     * record as fresh.
     */
    private final int maxAge = 30 * 60 * 1000;
    /**
     * SSID to portal record, filled by onPortalNeeded and pruned by isRecentlyAuthed; it is
     * wrapped as synchronized because the checks that use it run on background threads.
     */
    private final Map<String, PageRecord> recordMap;

    private String lastSsid = "";
    private String lastBssid = "";
    /**
     * Set only by resetTimers; refreshNetworkInfo measures its 35 s and 10 s windows from this
     * time.
     */
    private long lastChangeTime = 0;
    /**
     * Throttles the doing-web-login broadcast in recordAuth to one per 20 s; resetTimers sets it
     * to 0 so the next broadcast is not held back.
     */
    private long lastPortalTime = 0;
    /**
     * Last SSID that a login was started for; authIfNeeded compares against it to decide whether
     * to bring the web login page forward.
     */
    private String currentSsid = "";

    private PkuAuthEngine authorizer;
    private WebAuthEngine webController;
    private static AuthManager instance;

    /**
     * Backoff base for WAITING retries: each retry adds 20000, so -18000 gives pauses of 2000,
     * 22000 and 42000 ms, and the next value, 62000, exceeds the 60000 cap and stops retrying.
     */
    private int timeOffset = -18000;

    /**
     * Monitor object guarding the scheduling and checking flags, which keep at most one
     * scheduleCheck thread and one authAsync thread running.
     */
    private final Boolean lock = true;
    private boolean scheduling = false;
    private boolean checking = false;

    /**
     * Check-cycle states: INITIAL after a network change, OK when online, PORTAL when a redirect
     * was seen, CONNECTED_WITHOUT_INTERNET during the second probe round, and WAITING when the
     * probes failed and a retry is pending.
     */
    private static final int INITIAL = 0;
    private static final int OK = 10;
    private static final int CONNECTED_WITHOUT_INTERNET = 20;
    private static final int PORTAL = 11;
    private static final int WAITING = 30;
    private int state = INITIAL;

    public interface AuthCallback {
        void onAuthResult(U9AuthForPku[] res);
    }

    private AuthManager() {
        currentSsid = "";
        scheduling = false;
        currentSsid = "";
        recordMap = Collections.synchronizedMap(new HashMap<String, PageRecord>());
        authorizer = null;
        webController = null;
    }

    /**
     * Creates the singleton and its post engine on first call. The WebAuthEngine is built only the
     * first time a non-null WebView arrives, and initWebView then registers its SMS receiver.
     * After that, every call re-attaches the given context and view to the existing engine.
     */
    public synchronized static AuthManager obtain(MainActivity context, WebView wv) {
        if (instance == null) {
            instance = new AuthManager();
            instance.authorizer = new PkuAuthEngine();
        }

        if (wv != null && instance.webController == null) {
            instance.webController = new WebAuthEngine(context, wv);
            instance.initWebView();
        }

        if (instance.webController != null) {
            instance.webController.attach(context, wv);
        }

        return instance;
    }

    public static AuthManager getManager() {
        // Passes null for both arguments, so this call creates no WebAuthEngine, but it still
        // re-attaches the existing engine with those nulls.
        return obtain(null, null);
    }

    /**
     * Errors from stopping the engine are only printed, and the singleton is cleared in every
     * case, so the next obtain starts from a fresh instance.
     */
    public synchronized static void shutdown() {
        try {
            instance.webController.cancelTimers();
            instance.webController.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Restarts the change window used by refreshNetworkInfo and clears the broadcast throttle.
     */
    public void resetTimers(Context context) {
        lastChangeTime = AppUtils.getTime();
        lastPortalTime = 0;
    }

    public void refreshNetworkInfo(Context context) {
        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        String bssid = WifiHelper.getInstance(context).getCurrentBssid();
        long current = AppUtils.getTime();
        // State returns to INITIAL when the SSID differs from the last one seen (a null SSID
        // included), when the BSSID is unchanged and at most 35 s have passed since resetTimers,
        // or when the BSSID changed within 10 s. For example, with the same SSID and BSSID 40 s
        // after resetTimers, the state is kept.
        if (!this.lastSsid.equals(ssid) ||
                (this.lastBssid.equals(bssid) && (current - lastChangeTime) <= 35000) ||
                (!this.lastBssid.equals(bssid) && (current - lastChangeTime) <= 10000)) {
            // 发现信息改变了，那么初始化状态值，触发本机环境检测，重来一遍。
            this.state = AuthManager.INITIAL;
        }

        // Null values are not stored, so the next comparison is still made against the last known
        // SSID and BSSID.
        if (ssid != null) {
            this.lastSsid = ssid;
        }
        if (bssid != null) {
            this.lastBssid = bssid;
        }

        // Restores the retry backoff so that the first WAITING retry after this refresh again
        // waits 2000 ms.
        this.timeOffset = -18000;
    }

    public void checkNetwork(Context context, boolean forced) {
        refreshNetworkInfo(context);
        checkAndAuth(context, forced);
    }

    public void checkAndAuth(Context context, boolean forced) {
        if (WifiHelper.getInstance(context).isWifiConnected()) {
            // Passing -1 makes the worker thread read the current time itself; nothing is checked
            // while Wi-Fi is down.
            scheduleCheck(context, -1, forced);
        }
    }

    public boolean isOnline() {
        return webController.isOnTestPage();
    }

    public void showWebPage() {
        if (webController != null) {
            webController.setRecording(true);
        }
    }

    public void hideWebPage() {
        if (webController != null) {
            webController.setRecording(false);
        }
    }

    public void openBillingPage() {
        if (webController != null) {
            webController.markFinished();
        }
    }

    public void prepareLogout(Context context) {
        if (context != null) {
            String ssid = WifiHelper.getInstance(context).getCurrentSsid();
            webController.rememberRecentUrl(ssid);
        }
    }

    /**
     * Returns true only when login is enabled, Wi-Fi is connected, ssid is not null, the
     * post-based login did not apply and the context is a MainActivity, and then only if direct
     * was true. In every other case it returns false.
     */
    public boolean authIfNeeded(final Context context, boolean direct, final String ssid) {
        if (!TURN_ON) {
            direct = false;
        } else if (WifiHelper.getInstance(context).isWifiConnected() && ssid != null) {

            // 在程序并没有切换wifi的时候，这里是true，而不是false
            boolean switched = (ssid.equals(this.currentSsid));
            currentSsid = ssid;

            // A true result from authByPost means the post engine took over, and the else branch
            // then reports false.
            if (!authByPost(context, direct, ssid) && context instanceof MainActivity) {
                // 这里是通过webview调用页面上的登陆接口或js
                final String url = SpecialWifiPrefs.getSpecialWifiUrl(context, ssid);
                try {
                    // The page is brought forward only for an SSID that has no saved WebView
                    // record and differs from currentSsid. Because currentSsid is overwritten just
                    // above, a repeated call for the same SSID does not show it again.
                    if (!webController.hasRecord(ssid) && (!switched)) {
                        final MainActivity activity = (MainActivity) context;
                        showWebPage();
                        if (WifiStatusController.isAutoLoginEnabled()) {
                            AppUtils.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // Waits 2 s off the UI thread, then moves this activity's task
                                    // to the front; showWebLogin has to run on the UI thread.
                                    AppUtils.sleep(2000L);
                                    try {
                                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                        am.moveTaskToFront(activity.getTaskId(), 0);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showWebPage();
                                                activity.showWebLogin();
                                            }
                                        });
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The WebView login is started whether or not the page was shown.
                this.recordAuth(context, direct, ssid, url);
            } else {
                direct = false;
            }
        } else {
            direct = false;
        }

        return direct;
    }

    public boolean loadUrl(Context context, String specialUrl) {
        boolean result = false;
        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        if ((ssid != null) && context instanceof MainActivity) {
            currentSsid = ssid;

            String url = specialUrl;
            // An empty URL is treated as null, so startAuth receives no URL and nothing is saved
            // to the preferences.
            if("".equals(url)){
                url = null;
            }

            showWebPage();
            recordAuth(context, true, ssid, url);

            if (url != null) {
                // Remembers the URL for this SSID, which needsAuth and later logins then read
                // back.
                SpecialWifiPrefs.putSpecialWifiValue(context, ssid, url);
            }
            result = true;
        }

        return result;
    }

    /**
     * The message is passed on as the URL to load, and an empty message makes this return false
     * without loading anything.
     */
    public boolean loadLogoutPage(Context context, boolean direct, String message) {
        boolean result = false;

        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        if ((ssid != null) && (!TextUtils.isEmpty(message)) && context instanceof MainActivity) {
            this.recordAuth(context, direct, ssid, message);
            result = true;
        }

        return result;
    }

    /**
     * Callback codes are -1 without Wi-Fi, 0 online, 3 portal and 200 otherwise. No callback is
     * made while another authAsync check is running, when callback is null, or once
     * MainActivity.initialized or MainActivity.loaded is set.
     */
    public void authAsync(final Context context, final MyGeneralIntegerCallBack callback) {
        if (context == null) {
            return;
        }
        if (callback != null) {

            if (!WifiHelper.getInstance(context).isWifiConnected()) {
                callback.callBack(-1);
            } else {
                synchronized (lock) {
                    if (checking) {
                        return;
                    }
                    checking = true;
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            long current = AppUtils.getTime();
                            // Probe timeouts of 1000 and 3000 ms, the same first round that
                            // checkState uses.
                            int[] delays = new int[]{1, 3};
                            int result = tryAuthSteps(context, current, delays);

                            if (!MainActivity.initialized && !MainActivity.loaded) {
                                if (result == 0) {
                                    onAuthSuccess(context);
                                    callback.callBack(0);
                                } else if (result == 2) {
                                    onPortalNeeded(context, false);
                                    callback.callBack(3);
                                } else {
                                    onNeedLogin(context, current, false);

                                    // onNeedLogin runs a second probe round and may have moved the
                                    // state to OK or PORTAL, so the code is read from state rather
                                    // than from result.
                                    if (state == OK) {
                                        callback.callBack(0);
                                    } else if (state == PORTAL) {
                                        callback.callBack(3);
                                    } else {
                                        callback.callBack(200);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs after the try block even if an exception was thrown, so a failed
                        // check does not block later calls.
                        synchronized (lock) {
                            checking = false;
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * The ssid is first checked as if it were a URL, then any URL stored for that SSID. The post
     * engine runs only when one of them qualifies; otherwise the method returns false.
     */
    private boolean authByPost(Context context, boolean direct, String baseurl) {
        boolean result = true;
        if (authorizer.shouldAuthByPost(baseurl)) {
            authorizer.tryAutoAuth(context, direct, baseurl);
        } else {
            String url = SpecialWifiPrefs.getSpecialWifiValue(context, baseurl);
            if ((url != null) && authorizer.shouldAuthByPost(url)) {
                authorizer.tryAutoAuth(context, direct, url);
            } else {
                result = false;
            }
        }
        return result;
    }

    private void recordAuth(Context context, boolean direct, String ssid, String url) {
        // 这里是通过webview来登录
        try {
            this.webController.startAuth(ssid, direct, url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // authPassed marks that a web login is under way, which makes onPortalNeeded skip its
        // broadcast and re-login until onAuthSuccess clears it.
        if (webController.isNotRecentUrl(ssid)) {
            authPassed = true;
            if (webController.hasRecord(ssid)) {
                long current = AppUtils.getTime();
                // Example: with a broadcast at t = 0, a second call at 15 s sends nothing and one
                // at 21 s sends again.
                if (current - lastPortalTime > 20 * 1000) {
                    lastPortalTime = current;
                    WebAuthBroadcasts.sendDoingWebLogin(context);
                }
            }
        }
    }

    /**
     * The flag makes a call that arrives while a check thread is running return without checking.
     * A retry that fires before the flag clears is dropped in the same way.
     */
    private void scheduleCheck(final Context context, final long current, final boolean direct) {
        synchronized (lock) {
            if (scheduling) {
                return;
            }
            scheduling = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                long localCurrent = current;
                if (localCurrent <= 0) {
                    localCurrent = AppUtils.getTime();
                }
                checkState(context, localCurrent, direct);

                if (state == WAITING) {
                    // Only WAITING reschedules. The pause grows by 20 s per round from the base
                    // that onAuthSuccess, onPortalNeeded and refreshNetworkInfo reset.
                    timeOffset += 20000;
                    final int badStateInterval = timeOffset;

                    if (badStateInterval <= 60000) {
                        final long legacy = localCurrent;
                        // 等待一段时间后再次检测
                        AppUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.sleep(badStateInterval);
                                if ((state == WAITING) && WifiHelper.getInstance(context).isWifiConnected() && AppUtils.isForeground(context)) {
                                    // Only the first 2000 ms retry keeps the original start time;
                                    // later retries read a fresh time.
                                    if (2000 == badStateInterval) {
                                        scheduleCheck(context, legacy, direct);
                                    } else {
                                        scheduleCheck(context, -1, direct);
                                    }
                                }
                            }
                        });
                    } else {
                        // After the 42000 ms pause the next step would be 62000 ms, so retrying
                        // stops and the event is logged.
                        logEvent(context, "normalCheckNetworkStatus", "badStateInterval > INTERVAL_MAX");
                    }
                }

                synchronized (lock) {
                    scheduling = false;
                }
            }
        }).start();
    }

    /**
     * Nothing changes once MainActivity.initialized is set.
     */
    private void checkState(Context context, long current, boolean direct) {
        int[] delays = new int[]{1, 3};
        int result = tryAuthSteps(context, current, delays);
        if (!MainActivity.initialized) {
            if (result == 0) {
                onAuthSuccess(context);
            } else if (result == 2) {
                onPortalNeeded(context, direct);
            } else {
                onNeedLogin(context, current, direct);
            }
        }
    }

    /**
     * Returns 0 when online, 2 when a portal redirect is found and 1 when every round fails. It
     * also stops early if Wi-Fi drops or MainActivity.initialized is set. Each entry of delays is
     * multiplied by 1000 to give that round's timeout in ms.
     */
    private int tryAuthSteps(Context context, long current, int[] delays) {
        try {
            for (int i = 0; WifiHelper.getInstance(context).isWifiConnected() && (i < delays.length) && (!MainActivity.initialized); i++) {

                int delay = delays[i] * 1000;
                String ssid = WifiHelper.getInstance(context).getCurrentSsid();

                // Only during the second round from onNeedLogin, and only on its last step for an
                // SSID that isPkuWifi accepts, it probes the fixed URL instead. Status 0 there is
                // reported as a portal, 2.
                if (state == CONNECTED_WITHOUT_INTERNET && ((i == delays.length - 1) && WifiPortalConfig.isPkuWifi(context, ssid))) {
                    int status_code = InternetChecker.getInstance().checkUrl(context, WifiPortalConfig.getPkuUrl(), delay);
                    if (status_code == 0) {
                        return 2;
                    }
                } else {
                    int result = InternetChecker.getInstance().doCheck(context, current, delay, ssid);
                    if ((result == 0) || (result == 2)) {
                        return result;
                    }
                    // Result 100 records a VPN statistic and unbinds the network, then the loop
                    // continues with the next delay.
                    if (result == 100) {
                        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_CONNECTIVITY_VPN, 0L);
                        WifiHelper.getInstance(context).unbindNetwork();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also returned when a probe throws, since the exception is caught above.
        return 1;
    }

    private void onAuthSuccess(Context context) {
        hideWebPage();

        // Clears the flag set in recordAuth so that a later portal detection again broadcasts and
        // may log in.
        authPassed = false;

        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_CONNECTIVITY_OK, 0L);
        WebAuthBroadcasts.sendCheckNetworkResult(context, 0);
        state = OK;
        timeOffset = -18000;
    }

    private void onPortalNeeded(final Context context, boolean direct) {
        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_CONNECTIVITY_REDIRECT, 0L);
        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        // Adds a record only for an SSID that has none, so the timestamp stays the time of the
        // first detection and isRecentlyAuthed counts 30 minutes from it.
        if (!TextUtils.isEmpty(ssid) && (!recordMap.containsKey(ssid))) {
            this.recordMap.put(ssid, new PageRecord(ssid));
        }

        if (!authPassed) {
            WebAuthBroadcasts.sendCheckNetworkResult(context, 3);
            // state still holds the previous result here: coming from OK, the check is run again
            // after 1 s instead of logging in; otherwise a direct check starts a login.
            if (state == OK) {
                // 刚刚检测为已联网，稍后重新检测一遍
                AppUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.sleep(1000L);
                        checkAndAuth(context, direct);
                    }
                });
            } else if (direct) {
                this.authIfNeeded(context, true, ssid);
            }
        }
        // Set after the branches, so authIfNeeded above still saw the previous state.
        state = PORTAL;
        timeOffset = -18000;
    }

    /**
     * Second-stage handling when the first probe round failed: it broadcasts 202 unless already
     * WAITING, then probes again with longer timeouts. It ends in OK or PORTAL, or else in
     * WAITING, which scheduleCheck retries.
     */
    private void onNeedLogin(final Context context, long current, final boolean direct) {
        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_CONNECTIVITY_FAIL, 0L);

        WifiHelper.getInstance(context).unbindNetwork();

        // Captured before state is overwritten: the cached page is loaded only on the first
        // failure after INITIAL.
        boolean loaded = (state == INITIAL);
        if (state != WAITING) {
            WebAuthBroadcasts.sendCheckNetworkResult(context, 202);
        }
        // This state switches tryAuthSteps to the fixed-URL probe on its last step.
        state = CONNECTED_WITHOUT_INTERNET;

        // Timeouts of 5000 and 7000 ms, longer than the 1000 and 3000 ms of the first round.
        int[] delays = new int[]{5, 7};
        int reliableResult = tryAuthSteps(context, current, delays);
        if (!MainActivity.initialized) {

            if (reliableResult == 0) {
                onAuthSuccess(context);
            } else if (reliableResult == 2) {
                onPortalNeeded(context, direct);
            } else {
                String ssid = WifiHelper.getInstance(context).getCurrentSsid();
                // An SSID accepted by isPkuWifi with at least two retries is treated as a portal
                // even though no probe confirmed it.
                if (WifiPortalConfig.isPkuWifi(context, ssid) && WifiHelper.getInstance(context).getRetryCount() >= 2) {
                    onPortalNeeded(context, direct);
                } else if (isRecentlyAuthed(ssid)) {
                    onPortalNeeded(context, direct);
                } else {
                    if (loaded) {
                        String url = SpecialWifiPrefs.getSpecialWifiUrl(context, ssid);
                        webController.loadCachedPage(ssid, url, false);
                    }

                    // Reports 201 once MainActivity.loaded is set and 200 before that.
                    if (MainActivity.loaded) {
                        WebAuthBroadcasts.sendCheckNetworkResult(context, 201);
                    } else {
                        WebAuthBroadcasts.sendCheckNetworkResult(context, 200);
                    }
                    state = WAITING;
                }
            }
        }
    }

    // 如果最近刚刚authenticated过，那么返回true，否则false。
    private boolean isRecentlyAuthed(String ssid) {
        // Expired records are removed here, so the map only shrinks on lookups of old SSIDs. For
        // example, a record 31 minutes old returns false and is dropped.
        boolean result = false;
        PageRecord record = null;
        if (!TextUtils.isEmpty(ssid) && recordMap.containsKey(ssid)) {
            record = recordMap.get(ssid);
            long current = AppUtils.getTime();
            if (current - record.getTimestamp() < maxAge) {
                result = true;
            } else {
                recordMap.remove(ssid);
            }
        }

        return result;
    }

    /**
     * True when the SSID has a stored URL that qualifies for post login, a special Wi-Fi URL, or a
     * saved WebView record. It is false with no SSID.
     */
    public boolean needsAuth(Context context) {
        boolean result = false;
        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        if (ssid != null) {
            final String baseurl = SpecialWifiPrefs.getSpecialWifiValue(context, ssid);
            if (authorizer.shouldAuthByPost(baseurl)) {
                result = true;
            } else if (SpecialWifiPrefs.getSpecialWifiUrl(context, ssid) != null) {
                result = true;
            } else {
                if (webController.hasRecord(ssid)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * 清除当前wifi的登录记录。
     *
     * @return 当前没有ssid时返回-1
     */
    public int clearAuthRecord(Context context) {
        int result = -1;
        String ssid = WifiHelper.getInstance(context).getCurrentSsid();
        if (ssid != null) {

            SpecialWifiPrefs.removeSpecialWifiValue(context, ssid);
            // Post-based records are cleared by SSID in the post engine; otherwise every record
            // the WebView engine saved is cleared.
            if (authorizer.shouldAuthByPost(ssid)) {
                result = authorizer.clearRecord(ssid);
            } else {
                result = webController.clearSavedRecords();
            }
        }
        return result;
    }

    /**
     * Takes the first two entries and clears the list, so each pair is handed out once. On any
     * exception, including fewer than two entries, two default-constructed
     * params are returned instead.
     */
    public static U9InputParam[] pollInputParams() {
        U9InputParam[] result = new U9InputParam[2];
        try {
            ArrayList<U9InputParam> params = getManager().authorizer.getInputParams();
            result[0] = params.get(0);
            result[1] = params.get(1);
            params.clear();
        }
        catch (Exception ex){
            ex.printStackTrace();
            result[0] = new U9InputParam();
            result[1] = new U9InputParam();
        }
        return result;
    }

    /**
     * Always saves under the fixed name "Wireless PKU" with type 2, whatever network is connected.
     */
    public static void saveInputParams(U9InputParam[] params) {
        getManager().authorizer.saveInputValue("Wireless PKU", 2, params);
    }

    public boolean authByType(Context context, int type) {
        // Setting currentSsid to this fixed name means a later authIfNeeded for the same SSID
        // counts as not switched and does not bring the web page forward.
        currentSsid = "Wireless PKU";
        return authorizer.authPku(context, type);
    }

    public void selectAuthType(Context context, int type) {
        currentSsid = "Wireless PKU";
        authorizer.runPkuAuthInThread(context, type);
    }

    public void setAuthCallback(AuthCallback callback) {
        this.authorizer.fetchPkuConnections(callback);
    }

    public boolean canShowLoginDialog(Context context) {
        currentSsid = "Wireless PKU";
        return authorizer.showPkuConnections(context);
    }

    public void checkUrls(String[] urls, MyGeneralBooleanCallBack callBack) {
        authorizer.checkAuthUrls(urls, callBack);
    }

    public boolean isUnlimited() {
        return authorizer.hasUnlimitedTime();
    }

    public String getConnectedTime() {
        return this.authorizer.getAuthResponse();
    }

    public int getAccountType() {
        return this.authorizer.getRemainTime();
    }

    public String getBalance() {
        return authorizer.getAuthInfo();
    }

    public void authWithList(Context context, String[] names, int type) {
        authorizer.runBatchAuth(context, names, type);
    }

    /**
     * The login runs on a new thread and the callback gets its result there; with a null callback
     * no login is attempted.
     */
    public void submitAsync(final String username, final String password, final int type, final MyGeneralIntegerCallBack callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    int res = authorizer.loginWithParams(username, password, type);
                    callback.callBack(res);
                }
            }
        }).start();
    }

    public boolean goBack() {
        return webController.goBackSteps(0);
    }

    public void reload() {
        webController.reload();
    }

    /**
     * Only URLs the post engine accepts are used; the URL is saved for the current SSID before the
     * post login starts.
     */
    public void login(Context context, String passedUrl) {
        if (authorizer.shouldAuthByPost(passedUrl)) {
            String ssid = WifiHelper.getInstance(context).getCurrentSsid();
            if (ssid != null) {
                // 记住自动登录的url
                SpecialWifiPrefs.putSpecialWifiValue(context, ssid, passedUrl);
                authorizer.tryAutoAuth(context, true, passedUrl);
            }
        }
    }

    /**
     * Errors during registration are only printed.
     */
    public void initWebView() {
        try {
            this.webController.registerSmsReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        this.webController.unregisterSmsReceiver();
    }

    private void logEvent(Context context, String function, String message) {
        LogUploader.error(context, TAG, function, message);
    }

}
