/*
 * Shows and edits one saved Wi-Fi network described by the launching intent's extras: SSID,
 * nickname, auto-connect flag, encryption type and ownership. Nickname and auto-connect edits live
 * only in fields until saveSettings writes them to WifiHelper's WifiStore and finishes with result
 * 1. Leaving by back or the return button reports 1 only if saved is set, and 0 otherwise.
 * Forgetting deletes the saved network; if that fails, a Snackbar offers the system Wi-Fi picker,
 * and returning from it also finishes with result 1. A separate row appears only when AuthManager
 * says web authentication is needed, and it clears the stored web login data.
 */
package com.soldetra.soldetra.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ConfigStore;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.soldetra.wifi.WifiHelper;

public class PageWifiInfo extends MyBaseFragmentActivity implements OnClickListener {
	private LinearLayout returnButton;

	private LinearLayout nickLayout;
	private TextView nickText;
	private CheckBox autoConnectCheck;

	private TextView ssidText;
	private TextView encryptionText;

	private Button saveButton;
	private Button deleteButton;

	/**
	 * Set only in saveSettings, and read when the user leaves by back or the return button.
	 */
	private boolean saved = false; //是否保存了设置

	private CoordinatorLayout container;

	// encryption type
	//0 表示无密码
	private int encryptionType;

	/**
	 * 1 shows the nickname in the primary colour and blocks the rename dialog. Only 0 lets
	 * saveSettings write the nickname to the store.
	 */
	private int ownership;

	private boolean isAutoConnect;
	private String ssid = "";
	private String nickname = "";

	private WifiHelper.WifiStore wifiStore;

	private ViewGroup webLoginLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remwifi_page_wifi_info);

		container = (CoordinatorLayout) findViewById(R.id.container);

		// Missing extras default to auto-connect true, encryption type 0 and ownership 0. ssid and
		// nickname become null if absent.
		isAutoConnect = getIntent().getBooleanExtra("autoConnect",true);
		ssid = getIntent().getStringExtra("ssid");
		nickname = getIntent().getStringExtra("nickname");
		encryptionType = getIntent().getIntExtra("encryptionType", 0);
		ownership = getIntent().getIntExtra("ownership", 0);

		wifiStore = WifiHelper.getInstance(this).getWifiStore();

		returnButton = (LinearLayout)findViewById(R.id.returnButton);
		nickLayout = (LinearLayout)findViewById(R.id.nickLayout);

		saveButton = (Button)findViewById(R.id.saveButton);
		nickText = (TextView)findViewById(R.id.nickText);
		ssidText = (TextView)findViewById(R.id.tv_share_net_ssid);
		encryptionText = (TextView) findViewById(R.id.encryptionText);
		autoConnectCheck = (CheckBox) findViewById(R.id.autoConnectButton);

		deleteButton = (Button) findViewById(R.id.deleteButton);

		// The nickname label is filled once here and again after each accepted rename; an empty
		// nickname shows the not-set text.
		refreshNickname();

		if(ownership == 1) {
			nickText.setTextColor(ResourceUtils.getColor(this, R.color.color_primary));
		}
		ssidText.setText(ssid);
		try{
			encryptionText.setText(
					(encryptionType == 0) ? R.string.label_wifi_info_no_password : R.string.label_wifi_info_password);
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		autoConnectCheck.setChecked(isAutoConnect);

		// 初始化事件
		nickLayout.setOnClickListener(this);
		returnButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		autoConnectCheck.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		try {
			if (AuthManager.getManager().needsAuth(getApplicationContext())) {
				// setOnClick both finds the row and registers its click. The else branch only
				// finds and hides it, so a hidden row has no handler.
				webLoginLayout = (ViewGroup) setOnClick(R.id.group_delete_web_login_data);
				webLoginLayout.setVisibility(View.VISIBLE);
			} else {
				webLoginLayout = (ViewGroup) findById(R.id.group_delete_web_login_data);
				webLoginLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.deleteButton:
				showForgetDialog();
				break;
			case R.id.returnButton:
				setResult(saved ? 1 : 0);
				finish();
				break;
			case R.id.saveButton:
				saveSettings();
				break;
			case R.id.nickLayout:
				showNicknameDialog();
				break;
			case R.id.autoConnectButton:
				// A CheckBox flips its own state before the click listener runs, so both branches
				// set it back to isAutoConnect. The value actually toggles only while smart
				// connect is on in ConfigStore.
				if(ConfigStore.getInstance(this).loadConfig().isSmartConnect()) {
					isAutoConnect = !isAutoConnect;
					autoConnectCheck.setChecked(isAutoConnect);
				} else {
					ToastUtils.getInstance().showToastRes(R.string.toast_smart_wifi_error_closed);
					autoConnectCheck.setChecked(isAutoConnect);
				}
				break;
			case R.id.group_delete_web_login_data:
				showDeleteWebLoginDialog();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = true;
		// Back is consumed on key down and finishes with the same result code as the return
		// button. Other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(saved ? 1 : 0);
			finish();
		} else {
			status = super.onKeyDown(keyCode, event);
		}
		return status;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// Code 10 comes from the system Wi-Fi picker opened by the forget Snackbar. The
			// picker's resultCode is ignored and the network is reported as changed.
			case 10:
				setResult(1);
				finish();
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	private void showNicknameDialog() {
		// Networks with ownership 1 cannot be renamed, so no dialog opens.
		if(ownership == 1) return;
		// Create custom dialog object
		final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
		LayoutInflater inflater = LayoutInflater.from(this);
		View contentView = inflater.inflate(R.layout.dialog_remwifi_nick_edit, null);
		final EditText nickEdit = (EditText)contentView.findViewById(R.id.nickEdit);
		TextView okButton = (TextView)contentView.findViewById(R.id.btn_ok);
		TextView cancelButton = (TextView)contentView.findViewById(R.id.btn_cancel);

		// The watcher is attached before the initial setText, so a preset nickname is limited too.
		// A value whose utf8Length is over 24 is cut by truncateUtf8 to 24 and the cursor moves to
		// the end. The setText call fires this watcher again, but the shorter text then passes.
		nickEdit.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				int length = TextViewUtils.utf8Length(editable.toString());
				if(length > 24) {
					ToastUtils.getInstance().showToastRes(R.string.toast_network_info_error_length_to_long);
					nickEdit.setText(TextViewUtils.truncateUtf8(editable.toString(), 24));
					nickEdit.setSelection(nickEdit.getText().length());
				}
			}
		});

		nickEdit.setText(nickname);
		nickEdit.setSelection(nickEdit.getText().length());

		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The new name is kept only in the field and on the label. It reaches the store
				// only when the user saves.
				nickname = nickEdit.getText().toString();
				if(TextUtils.isEmpty(nickname)) {
					ToastUtils.getInstance().showToastRes(R.string.toast_network_info_error_empty);
				} else {
					AnchorStatistic.getInstance().record(AnchorStatistic.TYPE_NETWORK_MANAGE_RENAME, 0L);

					// set nickname
					refreshNickname();
					dialog.dismiss();
				}
			}
		});

		dialog.setContentView(contentView);
		dialog.show();
		// The soft keyboard is toggled after the dialog is shown, so it opens over the nickname
		// field.
		KeyboardUtils.toggleSoftInput(PageWifiInfo.this);
	}


	private void saveSettings() {
		// The nickname is written only for ownership 0, while the auto-connect flag is written for
		// every network.
		if (ownership == 0) {
			wifiStore.setNick(ssid, nickname);
		}
		wifiStore.setAutoConnect(ssid, isAutoConnect);

		saved = true;
		ToastUtils.getInstance().showToastRes(R.string.toast_network_info_save_nickname);

		setResult(1);
		finish();
	}

	private void refreshNickname() {
		if(nickText != null){
			if(!TextUtils.isEmpty(nickname)) {
				nickText.setText(nickname);
			} else{
				nickText.setText(R.string.label_wifi_nickname_not_set);
			}
		}
	}

	private void showForgetDialog() {

		U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
		builder.setMessage(R.string.message_network_manage_forget)
				.setOkButton(R.string.btn_network_manage_forget, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// If deleteSavedWifi returns false, a long Snackbar appears whose message
						// depends on whether the device runs API 23 (M) or later. Its action opens
						// the system Wi-Fi picker with request code 10.
						if (!wifiStore.deleteSavedWifi(ssid)) {
							int resId;
							Snackbar snackbar;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								resId = R.string.toast_delete_wifi_failed_sdk23;
								snackbar = Snackbar.make(container, resId, Snackbar.LENGTH_LONG);
							} else {
								resId = R.string.toast_delete_wifi_failed_other;
								snackbar = Snackbar.make(container, resId, Snackbar.LENGTH_LONG);
							}
							snackbar.setAction(R.string.btn_common_goto_setting, new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Android系统设置
									Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
									startActivityForResult(intent, 10);
								}
							});
							snackbar.show();
						} else {
							// On success the screen reports result 1, closes the dialog and
							// finishes.
							setResult(1);
							builder.dismiss();
							finish();
						}
					}
				})
				.setCancelButton(R.string.btn_common_cancel, new OnClickListener() {
					@Override
					public void onClick(View v) {
						builder.dismiss();
					}
				});
		builder.getDialog();
	}

	private void showDeleteWebLoginDialog() {
		U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(this);
		builder.setMessage(R.string.label_web_login_confirm_delete);
		builder.setOkButton(R.string.btn_common_delete, new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteWebLoginData();
				builder.dismiss();
			}
		});
		builder.setCancelButton(R.string.btn_common_cancel, new OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.getDialog();
	}

	private void deleteWebLoginData() {
		try {
			// If any step throws, the exception is logged and the later steps are skipped, so the
			// row stays visible. Otherwise the auth record is cleared, LoginDialog is recycled, a
			// toast confirms and the row is hidden.
			AuthManager.getManager().clearAuthRecord(getApplicationContext());
			LoginDialog.recycle();
			ToastUtils.getInstance().showToastRes(R.string.toast_delete_we_login_success);
			webLoginLayout.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
