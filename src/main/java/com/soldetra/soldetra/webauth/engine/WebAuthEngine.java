package com.soldetra.soldetra.webauth.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.monitor.MotionDetector;
import com.soldetra.soldetra.net.LogUploader;
import com.soldetra.soldetra.nativemethod.webauth.U9WebviewRecord;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.PermissionUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.webauth.probe.ProbeBase;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAuthEngine {

    private final String TAG = getClass().getName();
    private final boolean DEBUG = false;
    private final String jsInterfaceName = "U9_OBJ";
    private final U9WebviewRecord webviewRecord; // 登录记录
    private final PortalWebViewClient pageClient;
    private final JsDialogChromeClient chromeClient;
    private final int cacheExpiryMs = 1 * 60 * 60 * 4 * 1000; // 缓存的HTML文件存放四小时
    private final Map<String, PageRecord> urlEntries;
    private final Map<String, PageRecord> pathEntries;
    private final Map<String, PageRecord> failedEntries;
    private final List<RedoEntry> redoRecords;
    private final List<RedoEntry> replayRecords;
    private final Timer retryTimer;
    private final Timer smsTimer;
    private MainActivity mainActivity;
    private WebView webView;
    private RecentAccessRecord recentLogin;
    private RecentUrlGuard recentUrlGuard;
    private ArrayList<Object> pending;
    private TimerTask retryTask;
    private TimerTask smsRetryTask;
    private boolean goingBack;
    private boolean finished;
    private boolean recording;
    private boolean preferPrimaryContent;
    private String currentUrl;
    private String currentAccount;
    private String currentSsid;
    private String verificationCode;
    private U9SmsBroadcastReceiver smsReceiver;

    protected WebAuthEngine(MainActivity mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        this.webView = webView;
        pending = new ArrayList<Object>();
        webviewRecord = new U9WebviewRecord();
        pageClient = new PortalWebViewClient();
        chromeClient = new JsDialogChromeClient();
        recentLogin = new RecentAccessRecord();
        recentUrlGuard = new RecentUrlGuard();
        goingBack = false;
        finished = false;
        recording = false;
        urlEntries = Collections.synchronizedMap(new HashMap<String, PageRecord>());
        pathEntries = Collections.synchronizedMap(new HashMap<String, PageRecord>());
        failedEntries = Collections.synchronizedMap(new HashMap<String, PageRecord>());
        redoRecords = Collections.synchronizedList(new ArrayList<RedoEntry>());
        replayRecords = Collections.synchronizedList(new ArrayList<RedoEntry>());
        retryTimer = new Timer();
        smsTimer = new Timer();
        smsReceiver = new U9SmsBroadcastReceiver();
        smsReceiver.setListener(new U9SmsBroadcastReceiver.SmsListener() {

            @Override
            public void onSmsReceived(SmsMessage sms) {
                if (null == sms) return;
                try {
                    String body = sms.getDisplayMessageBody();
                    extractSmsCode(body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
        clear();
        FileUtils.ensureDirectory(MyBaseFragmentActivity.htmlDir);
    }

    protected boolean isOnTestPage() {
        boolean currentPage = false;
        if (null != webView) {
            String title = webView.getTitle();
            String url = webView.getUrl();
            if (ProbeBase.testUrl.equals(url) && !(TextUtils.isEmpty(title)) && title.contains("WiFi")) {
                currentPage = true;
            }
        }
        return currentPage;
    }

    protected void setRecording(boolean record) {
        synchronized (this) {
            if (record) {
                redoRecords.clear();
            } else if (recording && !TextUtils.isEmpty(currentSsid) && !redoRecords.isEmpty()) {
                String ssid = getCurrentSsid();
                if (currentSsid.equals(ssid)) {
                    webviewRecord.clearRecord(getPath(), currentSsid);
                    for (RedoEntry one : redoRecords) {
                        webviewRecord.saveRecord(getPath(), currentSsid, one.getUrl(), one.getFormData(), one.getPostData());
                    }
                }
                redoRecords.clear();
            }
            recording = record;
        }
    }

    protected void markFinished() {
        finished = true;
    }

    protected void rememberRecentUrl(String url) {
        recentUrlGuard.rememberUrl(url);
    }

    protected boolean isNotRecentUrl(String url) {
        boolean recent = recentUrlGuard.isRecentUrl(url);
        return !recent;
    }

    protected void attach(MainActivity activity, WebView web) {
        if (null != activity) mainActivity = activity;
        if (null != web) webView = web;
    }

    private void configureWebView() {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                webView.addJavascriptInterface(new U9WebviewListener(WebAuthEngine.this), jsInterfaceName);
                webView.setWebChromeClient(chromeClient);
                webView.setWebViewClient(pageClient);
                webView.clearCache(false);
            }
        });
    }

    private synchronized void scheduleLoadRetry(final PageRecord record, final String url, final boolean display) {
        // 先立刻显示一个读取中的网页
        runOnUi(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl("file:///android_asset/reading_webview.html");
            }
        });
        AppUtils.sleep(100);
        try {
            int totalCount = MotionDetector.isWalking() ? 3 : 2;
            int period = MotionDetector.isWalking() ? 5 * 1000 : 7 * 1000;
            if (null != retryTask) {
                retryTask.cancel();
            }
            retryTask = new TimerTask() {

                int count = 0;
                int limit = totalCount;

                @Override
                public void run() {
                    synchronized (record) {
                        if (null != record.getHtml()) {
                            cancel();
                        } else {
                            if (count < limit) {
                                fetchPage(record, url, display);
                            } else {
                                showErrorPage();
                                cancel();
                            }
                        }
                    }
                    ++count;
                }
            };
            retryTimer.purge();
            retryTimer.schedule(retryTask, period, period);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showErrorPage() {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                try {
                    webView.loadUrl("file:///android_asset/webview_error.html");
                    mainActivity.handleStatusCode(170);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void cancelTimers() {
        try {
            retryTimer.cancel();
            smsTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void destroy() {
        try {
            if (null != webView) {
                webView.clearHistory();
                webView.clearCache(true);
                webView.pauseTimers();
            }
            urlEntries.clear();
            pathEntries.clear();
            failedEntries.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected synchronized void startAuth(String ssid, boolean prefer, String url) {
        currentSsid = ssid;
        clear();
        goingBack = false;
        finished = false;
        WifiHelper.getInstance(mainActivity).bindToWifiNetwork();
        AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_WEB_AUTH_AUTO_WEBVIEW, 0L);
        preferPrimaryContent = prefer;
        loadReplayRecords("", "");
        if (recentLogin.isRecentSsid(ssid)) {
            loadCachedType();
        } else {
            configureWebView();
            loadCachedPage(ssid, url, true);
        }
    }

    protected void loadCachedPage(String ssid, final String url, boolean display) {
        String key = ssid;
        Map<String, PageRecord> map = urlEntries;
        final PageRecord record = getOrCreateEntry(map, key);
        scheduleLoadRetry(record, url, display);
        fetchPage(record, url, display);
    }

    private void loadUrl(final String url) {
        String key = currentSsid + "|" + (url.contains(".htm") || url.contains(".php") ? stripQuery(url) : url);
        Map<String, PageRecord> map = pathEntries;
        final PageRecord record = getOrCreateEntry(map, key);
        scheduleLoadRetry(record, url, true);
        fetchPage(record, url, true);
    }

    private PageRecord getOrCreateEntry(Map<String, PageRecord> map, String key) {
        PageRecord record = null;
        if (!map.containsKey(key)) {
            record = new PageRecord(key);
            map.put(key, record);
        } else {
            record = map.get(key);
            if (AppUtils.getTime() - record.getTimestamp() >= cacheExpiryMs) {
                record.clear();
            }
        }
        return record;
    }

    private void fetchPage(final PageRecord record, String url, boolean display) {
        if (null == record) return;
        String targetUrl = (null != url) ? url : ProbeBase.testUrl;
        if (!AppUtils.isHttpUrl(targetUrl)) return;
        synchronized (record) {
            String html = record.getHtml();
            final String recordUrl = record.getUrl();
            if (null != html) {
                if (display) loadHtml(recordUrl, html);
                return;
            }
        }
        PageFetcher.fetchPage(targetUrl, new PageFetcher.FetchCallback() {

            @Override
            public void onFetched(String pageUrl, String html, String mimeType, int status) {
                synchronized (record) {
                    if (null != pageUrl && null != html && null == record.getHtml()) {
                        record.setUrl(pageUrl);
                        record.setMimeType(mimeType);
                        record.setHtml(html);
                        if (display) {
                            loadHtml(pageUrl, html);
                        }
                    } else if (status == PageFetcher.RESULT_MALFORMED || status == PageFetcher.RESULT_UNSUPPORTED) {
                        if (!failedEntries.containsKey(pageUrl)) {
                            failedEntries.put(pageUrl, new PageRecord());
                            ToastUtils.getInstance().showToastRes(ResourceUtils.getMessageRes(10));
                            runOnUi(new Runnable() {

                                @Override
                                public void run() {
                                    goBackSteps(0);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    protected void loadHtml(final String baseUrl, final String html) {
        AppUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                AppUtils.sleep(500);
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(baseUrl, html, "text/html; charset=UTF-8", null, baseUrl);
                    }
                });
            }
        });
    }

    protected void reload() {
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = ProbeBase.testUrl;
        } else if ("file:///android_asset/webview_error.html".equals(url)) {
            url = ProbeBase.testUrl;
        }
        loadUrl(url);
    }

    private void clear() {
        pending.clear();
        currentUrl = "";
        currentAccount = "";
        verificationCode = "";
    }

    protected boolean goBackSteps(int steps) {
        boolean result = false;
        try {
            if (null != webView) {
                WebBackForwardList index = webView.copyBackForwardList();
                int before = index.getCurrentIndex();
                int after = -1;
                while (webView.canGoBackOrForward(after)) {
                    String url = index.getItemAtIndex(before + after).getOriginalUrl();
                    if (!TextUtils.isEmpty(url) && !url.equals(ProbeBase.testUrl) && !url.startsWith("file:///android_asset")) {
                        break;
                    }
                    --after;
                }
                int aim = (after - steps);
                if (webView.canGoBackOrForward(after)) {
                    goingBack = true;
                    if (webView.canGoBackOrForward(aim)) {
                        webView.goBackOrForward(aim);
                    } else if (webView.canGoBackOrForward(after)) {
                        webView.goBackOrForward(after);
                    }
                    result = true;
                    if (null != retryTask) {
                        retryTask.cancel();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void loadUrlOnUi(final String url) {
        runOnUi(new Runnable() {

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                if (null != webView && null != url) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    private String getCurrentSsid() {
        String ssid = "";
        try {
            ssid = WifiHelper.getInstance(mainActivity).getCurrentSsid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssid;
    }

    private void loadHtmlAndFeature() {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                loadCachedHtml();
                loadCachedFeature();
            }
        });
    }

    protected void saveContent(String html) {
        String content = currentSsid + "\n" + currentUrl + "\n" + html;
        String filename;
        if (currentUrl.length() >= 100) {
            String substring = currentUrl.substring(0, 100);
            filename = MyBaseFragmentActivity.htmlDir + AppUtils.encodeName(substring) + ".html";
        } else {
            filename = MyBaseFragmentActivity.htmlDir + AppUtils.encodeName(currentUrl) + ".html";
        }
        FileUtils.writeTextFile(filename, content);
    }

    protected void setCurrentPage(String route, String account) {
        if (AppUtils.isHttpUrl(route)) {
            this.currentUrl = route;
            this.currentAccount = account;
            loadCachedType();
        }
    }

    protected void handleResult(String firstUrl, String firstData, int stage, String html) {
        injectScript();
        if (1 == stage) {
            webviewRecord.saveType(getPath(), currentSsid, firstUrl, firstData, stage, html);
            fillPhoneAndWait(firstUrl, firstData);
        } else if (2 == stage) {
            webviewRecord.saveSecondType(getPath(), currentSsid, firstUrl, firstData, stage, html);
            if (!TextUtils.isEmpty(verificationCode)) {
                fillSmsCodeAndLogin(verificationCode);
            }
        } else {
            replayRedo(firstUrl, firstData);
            recentLogin.set("", "", 0);
        }
    }

    protected void recordRedo(String firstUrl, String firstData) {
        synchronized (this) {
            if (recording) {
                String ssid = getCurrentSsid();
                RedoEntry one = new RedoEntry();
                one.setSsid(ssid).setUrl(currentUrl).setFormData(firstUrl).setPostData(firstData);
                redoRecords.add(one);
            }
        }
    }

    protected boolean hasRecord(String ssid) {
        boolean result = false;
        currentSsid = ssid;
        result = webviewRecord.haveRecord(getPath(), ssid);
        return result;
    }

    protected int clearSavedRecords() {
        int result = -1;
        if (null == currentSsid || "".equals(currentSsid)) {
        } else {
            synchronized (this) {
                result = webviewRecord.clearRecord(getPath(), currentSsid);
            }
        }
        return result;
    }

    private String getPath() {
        String filename = MyBaseFragmentActivity.htmlDir;
        filename += "Content_" + AppUtils.encodeName(currentSsid);
        return filename;
    }

    private void loadCachedHtml() {
        loadUrlOnUi(webviewRecord.getHtml(jsInterfaceName));
    }

    private void loadCachedFeature() {
        loadUrlOnUi(webviewRecord.getFeature(jsInterfaceName));
    }

    private void loadCachedType() {
        try {
            if (!TextUtils.isEmpty(currentUrl)) {
                final String url = webviewRecord.getType(jsInterfaceName);
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            loadUrlOnUi(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillPhoneAndWait(String firstUrl, String firstData) {
        if (null != currentSsid && WifiHelper.getInstance(mainActivity).isWifiConnected()) {
            try {
                UserManager userManager = UserManager.getInstance(mainActivity);
                String phone = userManager.getPhone();
                if (TextUtils.isEmpty(phone)) {
                    replayRedo(firstUrl, firstData);
                } else {
                    final String html = webviewRecord.fillInPhoneAndWaitForSms(getPath(), currentSsid, firstUrl, firstData, phone);
                    if (null != html && null != mainActivity && !MainActivity.initialized) {
                        AppUtils.sleep(1000);
                        runOnUi(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    loadUrlOnUi(html);
                                    recentLogin.set(currentSsid, currentUrl, AppUtils.getTime());
                                    if (!PermissionUtils.hasReadSmsPermission(mainActivity)) {
                                        if (MainActivity.loaded) {
                                            PermissionUtils.requestReadSmsPermission(mainActivity);
                                        } else {
                                            PermissionUtils.requestReadSmsPermissionForced(mainActivity);
                                        }
                                    }
                                    redoRecords.clear();
                                    replayRedo(firstUrl, firstData);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void extractSmsCode(String sms) {
        if (TextUtils.isEmpty(sms)) {
        } else {
            try {
                Pattern number = Pattern.compile("([^0-9])([0-9]{4,8})([^0-9]|$)");
                Pattern pattern = Pattern.compile("验证码|密码");
                Matcher matcher = number.matcher(sms);
                Matcher m = pattern.matcher(sms);
                int aim = 0;
                if (m.find()) {
                    aim = m.start();
                }
                if (matcher.find(aim)) {
                    verificationCode = matcher.group(2);
                }
            } catch (Exception e) {
                verificationCode = "";
            }
            loadCachedType();
        }
    }

    private void fillSmsCodeAndLogin(String code) {
        if (null != currentSsid && WifiHelper.getInstance(mainActivity).isWifiConnected()) {
            final String html = webviewRecord.fillInSmsCodeAndLogin(getPath(), currentSsid, currentUrl, currentAccount, code);
            if (null != html && !MainActivity.initialized) {
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        loadUrlOnUi(html);
                    }
                });
            }
        }
    }

    private void replayRedo(String firstUrl, String url) {
        try {
            RedoEntry one = findRedo(firstUrl, url);
            if (null != one) {
                boolean retry = false;
                if (!TextUtils.isEmpty(one.getPrimaryContent())) {
                    url = one.getPrimaryContent();
                    retry = true;
                } else {
                    url = one.getFallbackContent();
                }
                loadWithRetry(url, retry);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        AppUtils.sleep(2000);
                        mainActivity.getWebAuthEngine().checkAndAuth(mainActivity, false);
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadReplayRecords(String firstUrl, String formData) {
        FileUtils.ensureDirectory(MyBaseFragmentActivity.htmlDir);
        String filename = getPath();
        if (new File(filename).exists()) {
            String[] records = webviewRecord.getRedo(filename, currentSsid, firstUrl, formData, true);
            if (0 == records.length % 3) {
                replayRecords.clear();
                for (int i = 0; i < records.length; i += 3) {
                    RedoEntry one = new RedoEntry();
                    one.setSsid(currentSsid)
                            .setUrl(records[i])
                            .setFormData(records[i + 1])
                            .setPrimaryContent(records[i + 2]);
                    replayRecords.add(one);
                }
            }

            String[] records2 = webviewRecord.getRedo(filename, currentSsid, firstUrl, formData, false);
            if (0 == records2.length % 3) {
                for (int i = 0; i < records2.length; i += 3) {
                    RedoEntry one = new RedoEntry();
                    one.setSsid(currentSsid)
                            .setUrl(records2[i])
                            .setFormData(records2[i + 1])
                            .setFallbackContent(records2[i + 2]);
                    replayRecords.add(one);
                }
            }
        }
    }

    private synchronized RedoEntry findRedo(String url, String data) {
        RedoEntry target = null;
        if (TextUtils.isEmpty(url)) {
        } else {
            if (null == data) data = "";
            try {
                int cleanCount = -1;
                for (int i = 0; i < replayRecords.size(); ++i) {
                    RedoEntry one = replayRecords.get(i);
                    if (one.matchesUrl(url) && (one.matchesFormData(data) || one.matchesFormData(""))) {
                        if (preferPrimaryContent && !TextUtils.isEmpty(one.getPrimaryContent())) {
                            target = one;
                            cleanCount = i;
                        } else if (cleanCount < 0 && !TextUtils.isEmpty(one.getFallbackContent())) {
                            // 取最后一个匹配的备用内容，列表保持不变
                            target = one;
                        }
                    }
                }
                while (cleanCount >= 0) {
                    replayRecords.remove(0);
                    --cleanCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return target;
    }

    private void loadWithRetry(String url, boolean retry) {
        if (TextUtils.isEmpty(url)) {
        } else {
            synchronized (smsTimer) {
                if (null != smsRetryTask) {
                    smsRetryTask.cancel();
                }
                if (retry) {
                    try {
                        smsRetryTask = new TimerTask() {

                            int count = 0;

                            @Override
                            public void run() {
                                if (count < 3) {
                                    ++count;
                                } else {
                                    replayRedo(currentUrl, currentAccount);
                                    cancel();
                                }
                            }
                        };
                        smsTimer.purge();
                        smsTimer.schedule(smsRetryTask, 300, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            loadUrlOnUi(url);
        }
    }

    private void injectScript() {
        try {
            loadUrlOnUi(webviewRecord.getInject(jsInterfaceName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String stripQuery(String url) {
        return (url.contains("?")) ? url.substring(0, url.indexOf("?")) : url;
    }

    private boolean handleExternalUrl(String url) {
        boolean result = false;
        if (!AppUtils.isHttpUrl(url) && !url.startsWith("file:///android_asset")) {
            result = true;
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mainActivity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.getInstance().showToastRes(ResourceUtils.getMessageRes(10));
            }
        }
        return result;
    }

    private void runOnUi(Runnable runnable) {
        try {
            if (null != mainActivity && !mainActivity.destroyed) {
                mainActivity.runOnUiThread(runnable);
            } else {
                LogUploader.error(mainActivity, TAG, "runOnUi", "mainActivity=" + mainActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void registerSmsReceiver() {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                filter.setPriority(1000);
                mainActivity.registerReceiver(smsReceiver, filter);
            }
        });
    }

    protected void unregisterSmsReceiver() {
        runOnUi(new Runnable() {

            @Override
            public void run() {
                mainActivity.unregisterReceiver(smsReceiver);
            }
        });
    }

    private class RecentUrlGuard {

        String recentUrl = "";
        long recentTime = 0;

        public void rememberUrl(String url) {
            recentUrl = url;
            recentTime = AppUtils.getTime();
        }

        public boolean isRecentUrl(String url) {
            if (AppUtils.getTime() - recentTime > 5 * 60 * 1000 || TextUtils.isEmpty(recentUrl) || !recentUrl.equals(url)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private class RecentAccessRecord {

        String lastSsid;
        String lastUrl;
        long lastTime = 0;

        boolean isRecentSsid(String ssid) {
            boolean result = false;
            if (TextUtils.isEmpty(lastSsid) || !lastSsid.equals(ssid)) {
                return result;
            } else {
                long currentTime = AppUtils.getTime();
                if (currentTime - lastTime <= 60 * 60 * 1000) {
                    result = true;
                }
            }
            return result;
        }

        void set(String ssid, String url, long time) {
            lastSsid = ssid;
            lastUrl = url;
            lastTime = time;
        }
    }

    private class RedoEntry {

        String ssid;
        String url;
        String formData = "";
        String postData;
        String primaryContent;
        String fallbackContent;

        public RedoEntry setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public RedoEntry setUrl(String url) {
            this.url = url;
            return this;
        }

        public String getFormData() {
            return formData;
        }

        public RedoEntry setFormData(String formData) {
            this.formData = formData;
            return this;
        }

        public String getPostData() {
            return postData;
        }

        public RedoEntry setPostData(String postData) {
            this.postData = postData;
            return this;
        }

        public String getPrimaryContent() {
            return primaryContent;
        }

        public RedoEntry setPrimaryContent(String primaryContent) {
            this.primaryContent = primaryContent;
            return this;
        }

        public String getFallbackContent() {
            return fallbackContent;
        }

        public RedoEntry setFallbackContent(String fallbackContent) {
            this.fallbackContent = fallbackContent;
            return this;
        }

        public boolean matchesUrl(String url) {
            if (null == url) {
                return false;
            } else {
                String stripped = stripQuery(this.url);
                String stripped2 = stripQuery(url);
                return stripped.equals(stripped2);
            }
        }

        public boolean matchesFormData(String data) {
            if (null == data) {
                return false;
            } else {
                return formData.equals(data);
            }
        }
    }

    private class PortalWebViewClient extends WebViewClient {

        public PortalWebViewClient() {
        }

        /**
         * 这个回调在加载页面开始时调用 <br>
         * url参数是被加载页面的网址
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!handleExternalUrl(url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        /**
         * 非http链接交给外部应用打开<br>
         * 抓取失败过的地址直接回退，其余地址重新抓取后加载
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!handleExternalUrl(url)) {
                synchronized (smsTimer) {
                    if (null != smsRetryTask) {
                        smsRetryTask.cancel();
                    }
                }
                boolean banned = failedEntries.containsKey(url);
                if (banned) {
                    goBackSteps(0);
                } else {
                    loadUrl(url);
                }
            }
            return true;
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return false;
        }

        /**
         * 这个回调是在网页加载完成后调用
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public void onPageFinished(WebView view, String url) {
            if (MainActivity.initialized) {
                return;
            }
            if (!ProbeBase.testUrl.equals(url) && !url.startsWith("file:///android_asset")) {
                currentUrl = url;
                if (100 == webView.getProgress() && !TextUtils.isEmpty(currentUrl)) {
                    loadHtmlAndFeature();
                }
            } else {
                currentUrl = "";
            }
        }

        /**
         * 这个回调是加载错误页面时调用
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorPage();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (AppUtils.getSdkVersion() >= 23) {
                if (request.isForMainFrame()) {
                    showErrorPage();
                }
            } else {
                super.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    private class JsDialogChromeClient extends WebChromeClient {

        /**
         * 提示确定框
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                ToastUtils.getInstance().showToast(message);
                result.confirm();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * 不弹出对话框，直接确认
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            try {
                result.confirm();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

    }

}
