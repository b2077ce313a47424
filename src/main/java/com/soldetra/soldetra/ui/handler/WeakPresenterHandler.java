/*
 * Delivers scan-state messages to a WifiListPresenter without holding it strongly, so queued
 * messages do not keep the presenter reachable. MSG_SCAN calls onUiScanStateChanged and other
 * codes go to the base Handler. Once the presenter is collected, every message is dropped.
 */
package com.soldetra.soldetra.ui.handler;

import android.os.Handler;
import android.os.Message;

import com.soldetra.soldetra.ui.wifilist.WifiListPresenter;

import java.lang.ref.WeakReference;

public class WeakPresenterHandler  extends Handler {
    private WeakReference<WifiListPresenter> presenterRef;

    public WeakPresenterHandler(WifiListPresenter presenter) {
        this.presenterRef = new WeakReference<>(presenter);
    }
    @Override
    public void handleMessage(Message msg) {
        WifiListPresenter presenter = presenterRef.get();
        if (presenter != null) {
            switch (msg.what) {
                case WifiListPresenter.MSG_SCAN:
                    presenter.onUiScanStateChanged();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
