/*
 * Keeps one shared record of the current SSID and network mode, overwritten on every
 * getInstanceFor call, and passes received authentication parameters to the activity's dialog
 * together with that mode.
 */
package com.soldetra.soldetra.ui;

import com.soldetra.soldetra.nativemethod.webauth.U9InputParam;

import java.util.ArrayList;

/**
 * <p>Wi-Fi状态持有类</p>
 */
public class WifiSessionHolder {


    private static WifiSessionHolder instance = null;
    // ssid
    private String ssid;
    // 网络模式
    private int mode;

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private final int modeNone = 0;
    private final int modeSelfAp = 1;

    @SuppressWarnings("FieldCanBeLocal")
    private final int modeRouter = 2;

    @SuppressWarnings("FieldCanBeLocal")
    private final int retryLimit = 10;

    /** 获取实体 */
    public static WifiSessionHolder getInstanceFor(String ssid, int mode) {
        // Not synchronized; every call overwrites ssid and mode on the one shared instance that
        // all callers hold.
        if (instance == null) {
            instance = new WifiSessionHolder();
        }
        instance.ssid = ssid;
        instance.mode = mode;
        return instance;
    }

    private WifiSessionHolder() {
    }

    public void onParamsReady(MainActivity activity,
                              ArrayList<U9InputParam> uParamList) {
        activity.showAuthDialog(mode, uParamList);
    }

}
