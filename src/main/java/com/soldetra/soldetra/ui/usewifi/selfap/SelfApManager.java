/*
 * Tracks the guests on this device's own hotspot, and joins another device's hotspot as a guest
 * from a scanned QR code. On the host side, attach starts the ServerManager with this singleton as
 * listener. Its join, leave and confirm callbacks keep a static peer list keyed by address and
 * push it to the attached presenter. On the guest side, connectFromQr checks the message, turns
 * Wi-Fi on if needed and connects, and a successful connection starts the ClientManager. Teardown
 * only touches the UI and Wi-Fi once startGuestClient has set activity and ssid.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.support.MyGeneralBooleanCallBack;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.wifishare.ApWifiMessage;
import com.soldetra.soldetra.ui.usewifi.message.ClientManager;
import com.soldetra.soldetra.ui.usewifi.message.PeerInfo;
import com.soldetra.soldetra.ui.usewifi.message.ServerManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.List;

public class SelfApManager implements ServerManager.PeerListener, ClientManager.ClientListener {
	/**
	 * Static, so it outlives any one presenter; onPeerJoined skips duplicate addresses, so there
	 * is at most one entry per address, and detach empties it.
	 */
	private static List<PeerInfo> peers = new ArrayList<>();
	private SelfApPresenter presenter;
	private static SelfApManager instance;

	/**
	 * Lazily creates the single shared instance; the inner null check stops two threads that both
	 * passed the outer check from creating two.
	 */
	public static SelfApManager getInstance() {
		if (instance == null) {
			synchronized (SelfApManager.class) {
				if (instance == null) {
					instance = new SelfApManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns a copy, so a caller can loop over it while sendHandshake removes from the shared
	 * list, as removeGuest in the presenter does.
	 */
	public List<PeerInfo> getPeers() {
		List<PeerInfo> list = new ArrayList<>();
		list.addAll(peers);
		return list;
	}

	/**
	 * Stops both roles, but unlike detach it leaves the presenter and the peer list as they are.
	 */
	public void stopNetworking() {
		ServerManager.getInstance().stop();
		ClientManager.getInstance().disconnect();
	}

	/**
	 * Once the server starts, peer callbacks can arrive, and each new peer reaches this presenter
	 * through updateDevices.
	 */
	public void attach(SelfApPresenter presenter) {
		this.presenter = presenter;
		ServerManager.getInstance().start(this);
	}

	/**
	 * Clears the presenter and the peers before stopping the server, so the next attach starts
	 * from an empty list.
	 */
	public void detach() {
		presenter = null;
		peers.clear();
		ServerManager.getInstance().stop();
	}

	public void sendHandshake(PeerInfo peer) {
		sendHandshake(peer, false);
	}

	/**
	 * The handshake is sent whatever remove is; with remove true, the first listed peer with the
	 * same address is dropped without telling the presenter, and the loop breaks right after
	 * removing so it does not keep iterating a list it just changed.
	 */
	public void sendHandshake(PeerInfo peer, boolean remove) {
		ServerManager.getInstance().sendHandshake(peer);
		if (remove) {
			for (PeerInfo p : peers) {
				if (TextUtils.equals(peer.address, p.address)) {
					peers.remove(p);
					break;
				}
			}
		}
	}

	/**
	 * A second join from an address already listed is ignored, so only the first join of that
	 * address triggers updateDevices.
	 */
	@Override
	public void onPeerJoined(PeerInfo peer) {
		boolean exist = false;
		for (PeerInfo p : peers) {
			if (TextUtils.equals(peer.address, p.address)) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			peers.add(peer);
			if (presenter != null) {
				presenter.updateDevices(peers);
			}
		}
	}

	/**
	 * Swapping in the listed entry makes the toast show the stored user name; if no address
	 * matches, the incoming peer's name is used, and the presenter is still refreshed and its
	 * progress dismissed.
	 */
	@Override
	public void onPeerLeft(PeerInfo peer) {
		for (PeerInfo p : peers) {
			if (TextUtils.equals(peer.address, p.address)) {
				peers.remove(p);
				peer = p;
				break;
			}
		}
		if (presenter != null) {
			presenter.updateDevices(peers);
			presenter.dismissProgress();
		}
		Context context = MyApplication.getAppContext();
		if (context != null) {
			ToastUtils.getInstance().showToast(context.getString(R.string.toast_guest_wifi_disconnected, peer.userName));
		}
	}

	@Override
	public void onPeerConfirmed(PeerInfo peer) {
		// A confirmed peer leaves the list and gets the same toast as a peer that left, if it was listed.
		boolean exist = false;
		for (PeerInfo p : peers) {
			if (TextUtils.equals(peer.address, p.address)) {
				peers.remove(p);
				peer = p;
				exist = true;
				break;
			}
		}
		if (presenter != null) {
			presenter.updateDevices(peers);
		}
		Context context = MyApplication.getAppContext();
		if (exist && context != null) {
			ToastUtils.getInstance().showToast(context.getString(R.string.toast_guest_wifi_disconnected, peer.userName));
		}
	}

	/**
	 * Name of the network joined as a guest; disconnectAndReset deletes the saved network with
	 * this name.
	 */
	private String ssid;

	/**
	 * Keeps the activity and ssid for later teardown, then connects the client to the address,
	 * which connectGuestWifi fills with the QR message's device id.
	 */
	private void startGuestClient(final MainActivity activity, String ssid, String address) {
		this.activity = activity;
		this.ssid = ssid;
		ClientManager.getInstance().connect(this, address);
	}

	@Override
	public void onAccepted() {

	}

	@Override
	public void onLeft() {
		// Being kicked runs the same teardown as disconnectAndReset (drop client, refresh UI, forget
		// the network), then tells the user.
		disconnectAndReset();

		// Android view work must run on the main thread, so the dialog is posted there; it is
		// skipped while activity is still null, that is, before any guest connection succeeded.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(activity);
					builder.setMessage(R.string.label_guest_wifi_you_are_kicked);
					builder.setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							builder.dismiss();
						}
					});
					builder.setCancelable(true);
					builder.getDialog();
                }
			});
		}
	}

	/**
	 * The client is always disconnected; the UI refresh is only queued, while the Wi-Fi disconnect
	 * and delete run at once on the calling thread, so they can finish before the refresh runs.
	 */
	public void disconnectAndReset() {
		ClientManager.getInstance().disconnect();
		// 更新界面
		if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
		            activity.refreshStatus();
		            activity.resetWifiState();
                }
            });

            // 断开 WiFi
            WifiHelper wifiHelper = activity.getSoldeTraManager();
            if (wifiHelper != null) {
                wifiHelper.disconnectCurrent();
                // With no ssid recorded, the current network is still disconnected but nothing is
                // deleted.
                if (!TextUtils.isEmpty(ssid)) {
                    wifiHelper.deleteWifi(ssid);
                }
            }
		}
	}

	/**
	 * Activity of the last successful guest connection; stays null until startGuestClient runs.
	 */
	private MainActivity activity;

	/**
	 * A message that fails verify gets the expired toast before any field is read.
	 */
	public static void connectFromQr(final MainActivity activity, final ApWifiMessage message) {
		if (!message.verify()) {
			ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_expired);
			return;
		}
		WifiHelper wifiHelper = activity.getSoldeTraManager();
		final String ssid = message.getSsid();
		final String bssid = message.getBssid();
		final String password = message.getPassword();
		final int type = message.getType();
		final String deviceId = message.getDeviceId();

		// 至少需要有 ssid，当不是公开网络时，还需要密码
		if (TextUtils.isEmpty(ssid) || (type != 0 && TextUtils.isEmpty(password))) {
			ToastUtils.getInstance().showToastRes(R.string.toast_qr_code_error_decode);
			return;
		}

		// If the device is already on that network, only a toast is shown and no client starts;
		// for example type 0 with an empty password passes the check above and reaches here.
		String currentSsid = wifiHelper.getCurrentSsid();
		boolean equal = TextUtils.equals(currentSsid, ssid);
		if (equal) {
			ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_error_have_connected);
		} else if (wifiHelper.isWifiEnabled()) {
			connectGuestWifi(activity, ssid, bssid, password, type, deviceId);
		} else {
			// This progress message stays up through connectGuestWifi, whose listener dismisses it
			// on any status.
			activity.showProgressMessage(R.string.toast_self_ap_opening_wifi);
			wifiHelper.ensureWifiEnabled(new MyGeneralBooleanCallBack() {
				@Override
				public void callBack(final boolean success) {
					if (success) {
						connectGuestWifi(activity, ssid, bssid, password, type, deviceId);
					} else {
						ToastUtils.getInstance().showToastRes(R.string.toast_self_ap_error_open_wifi);
					}
				}
			});
		}
	}

	// 尝试连接公开 WiFi
	private static void connectGuestWifi(final MainActivity activity, final String ssid, final String bssid, final String password, final int type, final String deviceId) {
		// Only status 0 counts as connected and starts the guest client; any other status shows
		// the cannot-connect toast.
		WifiHelper wifiHelper = activity.getSoldeTraManager();
		WifiHelper.ConnectStatusListener listener = new WifiHelper.ConnectStatusListener() {
			@Override
			public void onConnectStatus(U9LocalWifi target, int status) {
				activity.dismissProgressDialog();
				if (status == 0) {
					ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_pku_success);
					// 可以开始通信了
					SelfApManager.getInstance().startGuestClient(activity, ssid, deviceId);
				} else {
					ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_can_not_connect);
				}
			}
		};
		activity.showProgressMessage(R.string.toast_guest_wifi_start_connect);
		String nickname = activity.getString(R.string.label_guest_wifi_nickname);
		// The network is saved under the guest nickname, and its password is marked temporary,
		// before the connect starts.
		activity.saveWifi(ssid, nickname, 4);
		wifiHelper.getPasswordStore().markTemp(ssid);
		wifiHelper.connectWithListener(ssid, null, password, type, listener);
	}
}
