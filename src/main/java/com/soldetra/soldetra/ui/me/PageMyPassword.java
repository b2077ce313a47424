/*
 * Password-change screen. Its three fields share one watcher that enables the save button only
 * while all of them hold text. The save handler checks the input locally before asking UserManager
 * to change the password. A progress message shows while the request runs; the callback dismisses
 * it, turns the result code into a toast, and closes the screen only on success.
 */
package com.soldetra.soldetra.ui.me;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.ResultCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.ToastUtils;

public class PageMyPassword extends MyBaseFragmentActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_page_my_password_optm);
		myApplication = (MyApplication)this.getApplication();
		initViews();
		
		returnButton = (LinearLayout)findViewById(R.id.returnButton);
		// The return button closes the screen without saving anything.
		returnButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String oldPassword = oldPasswordEdit.getText().toString();
				String newPassword = newPasswordEdit.getText().toString();
				String confirmPassword = confirmPasswordEdit.getText().toString();
				// The match check comes first, so the empty check only needs to test old and new;
				// confirm equals new by then. For example, old "a", new "" and confirm "" pass the
				// match check and are then stopped as empty.
				if(!TextUtils.equals(newPassword, confirmPassword)){
					ToastUtils.getInstance().showToast(getString(R.string.toast_set_password_error_not_same));				
					return;
				}
				if(TextUtils.isEmpty(oldPassword)||TextUtils.isEmpty(newPassword)){
					ToastUtils.getInstance().showToast(getString(R.string.toast_set_password_error_empty));
					return;
				}
				showProgressMessage(R.string.label_modify_user_modifying_password);
				// The callback's resultCode drives the outcome. 0 is success, 1021 gets its own
				// verification message, and any other code gets the generic failure toast.
				UserManager.getInstance(getApplication()).changePassword(oldPassword, newPassword, new ResultCallback() {

					@Override
					public void callBack(int resultCode) {
						dismissProgressDialog();
						switch (resultCode) {
						case 0:
							ToastUtils.getInstance().showToastRes(R.string.toast_set_password_successful);
							// Only success finishes the activity. On any error the form stays
							// filled so the user can try again.
							finish();
							break;
						case 1021:
							ToastUtils.getInstance().showToastRes(R.string.toast_set_password_error_verify);
							break;
						default:
							ToastUtils.getInstance().showToastRes(R.string.toast_set_password_failed);
							break;
						}
					}
				});
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	LinearLayout returnButton;
	Button saveButton;
	EditText oldPasswordEdit;
	EditText newPasswordEdit;
	EditText confirmPasswordEdit;
	
	/**依附此文本框的文本改变监听器*/
	PasswordTextWatcher passwordWatcher;
	
	/**
	 * A single instance serves all three fields, so each edit re-checks every field, not just the
	 * one that changed.
	 */
	private class PasswordTextWatcher implements TextWatcher {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		public void afterTextChanged(Editable s) {
			// The button is enabled and white only when all three fields are non-empty. Otherwise
			// it is disabled and drawn in the text_disable colour.
			if (!oldPasswordEdit.getText().toString().equals("")
					&& !newPasswordEdit.getText().toString().equals("")
					&& !confirmPasswordEdit.getText().toString().equals("")) {
				saveButton.setTextColor(Color.WHITE);
				saveButton.setEnabled(true);
			} else {
				saveButton.setTextColor(getResources().getColor(
						R.color.text_disable));
				saveButton.setEnabled(false);
			}
		}
	};
	
	/**
	 * 初始化UI部件
	 */
	public void initViews() {
		// The ids TextView1 to TextView3 refer to the three EditText fields: old, new and confirm,
		// in that order.
		oldPasswordEdit = (EditText) findViewById(R.id.TextView1);
		newPasswordEdit = (EditText) findViewById(R.id.TextView2);
		confirmPasswordEdit = (EditText) findViewById(R.id.TextView3);
		passwordWatcher = new PasswordTextWatcher();
		oldPasswordEdit.addTextChangedListener(passwordWatcher);
		newPasswordEdit.addTextChangedListener(passwordWatcher);
		confirmPasswordEdit.addTextChangedListener(passwordWatcher);
	    
	    // Setting Typeface.DEFAULT replaces whatever face the layout or input type gave these
	    // fields, so all three render in the default font.
	    Typeface tf = Typeface.DEFAULT;
	    oldPasswordEdit.setTypeface(tf);
	    newPasswordEdit.setTypeface(tf);
	    confirmPasswordEdit.setTypeface(tf);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
