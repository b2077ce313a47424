/*
 * Screen contract driven by the presenter: progress dialog, opened or closed hotspot state, guest
 * list and refresh animation, plus the WifiHelper used when reopening.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import android.support.annotation.StringRes;

import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.List;

public interface SelfApView {
	void setPresenter(SelfApPresenter presenter);

	void dismissProgressDialog();

	void showOpened();

	void showClosed();

	WifiHelper getSoldeTraManager();

	void showProgressMessage(@StringRes int msgRes);

	void showDevices(List<ConnectedDevice> devices);

	void startRefreshAnimation();

	void stopRefreshAnimation();

	void showGuestDisconnected(String address);
}
