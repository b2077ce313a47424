/*
 * Links the self-hotspot screen to the ApModel and to SelfApManager. Open and close call into
 * ApModel with callbacks that drive the view's progress and state. Changing ssid, password or
 * password use while the hotspot is open detaches the manager and reapplies the setting; while it
 * is closed the change is only stored in the model, the WifiHelper and AppPrefs. Building the QR
 * content attaches the manager, so guest list updates reach this presenter. setModel and setView
 * must come first, since most paths call view without a null check.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.soldetra.release.R;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.List;

public class SelfApPresenter {
	private ApModel apModel;
	private SelfApView view;
	/**
	 * Static; records whether Wi-Fi was on when the hotspot was opened so closing can hand it to
	 * stopHotspot, and starts as true if nothing was opened.
	 */
	public static boolean wifiWasEnabled = true;

	public void setModel(@NonNull ApModel model) {
		this.apModel = model;
	}

	public void setView(@NonNull SelfApView view) {
		this.view = view;
		this.view.setPresenter(this);
	}

	/**
	 * Captured before applyNetwork is called.
	 */
	public void openSelfAp(WifiHelper wifiHelper, String ssid, String password) {
		wifiWasEnabled = wifiHelper.isWifiEnabled();
		if (apModel != null) {
			view.showProgressMessage(R.string.label_self_ap_opening_self_ap);
			apModel.applyNetwork(wifiHelper, ssid, password, new MyGeneralBooleanCallBack() {
				@Override
				public void callBack(boolean success) {
					if (view != null) {
						view.dismissProgressDialog();
					}
					if (success) {
						view.showOpened();
					} else {
						view.showClosed();
					}
				}
			});
		}
	}

	/**
	 * On success the manager is detached, clearing guests and stopping the server; on failure the
	 * view goes back to opened and a toast is shown.
	 */
	public void closeSelfAp(WifiHelper wifiHelper) {
		if (apModel != null) {
			view.showProgressMessage(R.string.label_self_ap_closing_self_ap);
			ApModel.stopHotspot(wifiHelper, wifiWasEnabled, new MyGeneralBooleanCallBack() {
				@Override
				public void callBack(boolean success) {
					if (view != null) {
						view.dismissProgressDialog();
					}
					if (success) {
						if (view != null) {
							view.showClosed();
						}
						SelfApManager.getInstance().detach();
					} else {
						if (view != null) {
							view.showOpened();
						}
						ToastUtils.getInstance().showToastRes(R.string.toast_share_error_close_failed);
					}
				}
			});
		}
	}

	public boolean isOpen() {
		return apModel != null && apModel.isOpen();
	}

	/**
	 * While open, the reopen dialog is only dismissed on success if the hotspot reports enabled,
	 * so a success with the hotspot still off leaves the dialog up.
	 */
	public void updateSsid(WifiHelper wifiHelper, String ssid) {
		if (apModel != null) {
			if (apModel.isOpen()) {
				SelfApManager.getInstance().detach();

				view.showProgressMessage(R.string.label_self_ap_reopening_self_ap);
				apModel.updateSsid(view.getSoldeTraManager(), ssid, new MyGeneralBooleanCallBack() {
					@Override
					public void callBack(boolean success) {
						if (success) {
							if (view.getSoldeTraManager().isWifiApEnabled()) {
								view.dismissProgressDialog();
								ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_reopen_success);
							}
						} else {
							view.dismissProgressDialog();
							ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_error_update_self_ap);
						}
					}
				});
			} else {
				apModel.setSsid(ssid);
				wifiHelper.setHotspotSsid(ssid);
				AppPrefs.getInstance().setOpenSelfApSsid(ssid);
			}
		}
	}

	/**
	 * With no model and no saved name, the user name gets " WiFi" appended, e.g. Li becomes "Li
	 * WiFi".
	 */
	public String getSsid() {
		String ssid;
		if (apModel != null) {
			ssid = apModel.getSsid();
		} else {
			ssid = AppPrefs.getInstance().getOpenSelfApSsid();
			if (TextUtils.isEmpty(ssid)) {
				ssid = MyApplication.getUserName() + " WiFi";
			}
		}
		return ssid;
	}

	/**
	 * The open path passes true as enabled, so setting a password also turns it on; when closed,
	 * an empty password gives security 0 with no key and anything else gives 2 with the password.
	 */
	public void updatePassword(WifiHelper wifiHelper, String password) {
		if (apModel != null) {
			if (apModel.isOpen()) {
				SelfApManager.getInstance().detach();

				view.showProgressMessage(R.string.label_self_ap_reopening_self_ap);

				apModel.updatePassword(view.getSoldeTraManager(), true, password, new MyGeneralBooleanCallBack() {
					@Override
					public void callBack(boolean success) {
						if (success) {
							if (view.getSoldeTraManager().isWifiApEnabled()) {
								view.dismissProgressDialog();
								ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_reopen_success);
							}
						} else {
							view.dismissProgressDialog();
							ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_error_update_self_ap);
						}
					}
				});
			} else {
				apModel.setPassword(password);
				if (TextUtils.isEmpty(password)) {
					wifiHelper.setHotspotSecurity(0, null);
				} else {
					wifiHelper.setHotspotSecurity(2, password);
				}
				AppPrefs.getInstance().setOpenSelfApPwd(password);
			}
		}
	}

	public String getPassword() {
		return apModel != null ? apModel.getPassword() : AppPrefs.getInstance().getOpenSelfApPwd();
	}

	/**
	 * Reuses the model's stored password; when closed, enabled gives security 2 with that password
	 * and disabled gives 0.
	 */
	public void updatePasswordEnabled(WifiHelper wifiHelper, boolean enabled) {
		if (apModel != null) {
			if (apModel.isOpen()) {
				SelfApManager.getInstance().detach();
				view.showProgressMessage(R.string.label_self_ap_reopening_self_ap);
				apModel.updatePassword(view.getSoldeTraManager(), enabled, apModel.getPassword(), new MyGeneralBooleanCallBack() {
					@Override
					public void callBack(boolean success) {
						if (success) {
							if (view.getSoldeTraManager().isWifiApEnabled()) {
								view.dismissProgressDialog();
								ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_reopen_success);
							}
						} else {
							view.dismissProgressDialog();
							ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_error_update_self_ap);
						}
					}
				});
			} else {
				apModel.setPasswordEnabled(enabled);
				if (enabled) {
					wifiHelper.setHotspotSecurity(2, apModel.getPassword());
				} else {
					wifiHelper.setHotspotSecurity(0, null);
				}
				AppPrefs.getInstance().setOpenSelfApUsePwd(enabled);
			}
		}
	}

	public boolean isPasswordEnabled() {
		// && binds before ?:, so only an open model is asked; a set but closed model falls back to
		// AppPrefs.
		return apModel != null && apModel.isOpen() ? apModel.isPasswordEnabled() : AppPrefs.getInstance().isOpenSelfApUsePwd();
	}

	/**
	 * Each call attaches the manager again, which calls ServerManager start with this presenter as
	 * receiver of guest updates.
	 */
	public String buildQrContent() {
		String qrCode = null;
		if (apModel != null) {
			SelfApManager.getInstance().attach(this);
			qrCode = apModel.buildQrContent();
		}
		return qrCode;
	}

	public void updateDevices(List<PeerInfo> peers) {
		List<ConnectedDevice> devices = new ArrayList<>();
		for (PeerInfo peer : peers) {
			devices.add(new ConnectedDevice(peer));
		}

		if (view != null) {
			view.showDevices(devices);
		}
	}

	public void refreshDevices() {
		updateDevices(SelfApManager.getInstance().getPeers());
	}

	/**
	 * Builds a PeerInfo with only the address and sends the handshake without removal, so the
	 * guest stays listed until the server reports it leaving or confirmed.
	 */
	public void disconnectGuest(String address) {
		PeerInfo peer = new PeerInfo(address, "", "");
		SelfApManager.getInstance().sendHandshake(peer);

		if (view != null) {
			view.showGuestDisconnected(address);
		}
	}

	/**
	 * Only the first match is handled, and an unknown address does nothing; removal happens in the
	 * manager, then the list is redrawn from it.
	 */
	public void removeGuest(String address) {
		List<PeerInfo> peers = SelfApManager.getInstance().getPeers();
		for (PeerInfo p : peers) {
			if (TextUtils.equals(p.address, address)) {
				SelfApManager.getInstance().sendHandshake(p, true);
				refreshDevices();
				break;
			}
		}
	}

	public void dismissProgress() {
		if (view != null) {
			view.dismissProgressDialog();
		}
	}

	/**
	 * The animation stops 3000 ms later whatever happened, and view is read again when the delay
	 * ends.
	 */
	public void onRefreshClick(View v) {
		if (view != null) {
			view.startRefreshAnimation();
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (view != null) {
                		view.stopRefreshAnimation();
					}
				}
			}, 3000L);
		}
	}
}
