/*
 * Connects the details view to the activity's AuthManager. Each result is posted to the UI thread
 * with runOnUiThread and reaches the view only while isRunning is true. refreshConnections only
 * installs a callback and starts no request itself, so a list reaches the view when the engine
 * next reports. The disconnect paths first ask the engine to check addresses, then on success
 * either wait for the next auth result or show an empty list and restart checkAndAuth.
 */
package com.soldetra.soldetra.ui.usewifi.details;

import com.soldetra.release.R;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

public class PkuDetailsPresenterImpl implements PkuDetailsPresenter {

    private MainActivity activity;
    private PkuDetailsView view;

    public PkuDetailsPresenterImpl(MainActivity activity, PkuDetailsView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void refreshConnections() {
        activity.getWebAuthEngine().setAuthCallback(new AuthManager.AuthCallback() {
            @Override
            public void onAuthResult(final U9AuthForPku[] connections) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null && view.isRunning()) {
                                view.showConnections(connections);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void disconnect(final String ip) {
        // Checks the single address; a failure only shows a toast. On success it installs a
        // callback that shows the returned list and starts checkAndAuth again.
        activity.getWebAuthEngine().checkUrls(new String[]{ip}, new MyGeneralBooleanCallBack() {
            @Override
            public void callBack(boolean success) {
                if (!success) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_pku_details_disconnect_all_failed);
                    return;
                }
                activity.getWebAuthEngine().setAuthCallback(new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthResult(final U9AuthForPku[] connections) {
                        ToastUtils.getInstance().showToastRes(R.string.toast_pku_details_disconnect_all_success);
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view != null && view.isRunning()) {
                                        view.showConnections(connections);
                                    }
                                }
                            });
                        }
                        // Runs on the callback's own thread after the view update has only been
                        // posted, so authentication restarts without waiting for the list to be
                        // drawn.
                        activity.getWebAuthEngine().checkAndAuth(activity, true);
                    }
                });
            }
        });
    }

    /**
     * On success it shows an empty list at once, puts the activity into its connecting state and
     * restarts checkAndAuth, all on the UI thread; on failure only a toast is shown.
     */
    @Deprecated
    public void disconnectIps(final String[] ips) {
        activity.getWebAuthEngine().checkUrls(ips, new MyGeneralBooleanCallBack() {
            @Override
            public void callBack(boolean success) {
                if (success) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_pku_details_disconnect_all_success);
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null && view.isRunning()) {
                                    view.showConnections(new U9AuthForPku[0]);
                                }
                                activity.enterConnectingState();
                                activity.getWebAuthEngine().checkAndAuth(activity, true);
                            }
                        });
                    }
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_pku_details_disconnect_all_failed);
                }
            }
        });
    }

    @Override
    public void disconnectAll() {
        // Passes a three-element array of null entries rather than the IPs on screen.
        disconnectIps(new String[3]);
    }

    @Override
    public void dismissDetails() {
        // Closing the details cancels authentication in progress through the activity.
        if (activity != null) {
            activity.cancelAuth();
        }
    }
}
