/*
 * Android Handler that ends the controller's pending-check window: message 20, posted with a delay
 * by WifiStatusController.startPendingCheck, calls cancelPendingCheck. The controller is held only
 * weakly, so once it is collected, queued messages do nothing.
 */
package com.soldetra.soldetra.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ControllerHandler extends Handler {
    private WeakReference<WifiStatusController> controllerRef;

    ControllerHandler(WifiStatusController controller) {
        this.controllerRef = new WeakReference<>(controller);
    }

    @Override
    public void handleMessage(Message msg) {
        WifiStatusController controller = this.controllerRef.get();
        if (controller != null) {
            switch (msg.what) {
                case 20:
                    controller.cancelPendingCheck();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
