/*
 * Profile screen that shows the current user's nickname, id, phone and avatar from UserManager,
 * with rows to change the avatar and the nickname. onCreate fills the text fields, binds the rows
 * in initViews and asks UserManager to fetch the head image. refreshAvatar redraws the avatar from
 * the stored head path on resume and after a fetch or upload. A picked image comes back through
 * onActivityResult with request code 2, where it is decoded square, saved to a temporary file and
 * uploaded. The scaled avatar bitmap belongs to this page: it is recycled when replaced and in
 * onDestroy.
 */
package com.soldetra.soldetra.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.HeadCallback;
import com.soldetra.soldetra.account.ResultCallback;
import com.soldetra.soldetra.account.UserManager;
import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.util.FileUtils;

import java.io.File;

public class PageMyInfo extends MyBaseFragmentActivity {
    TextView nickText;
    TextView idText;
    TextView phoneText;
    ImageView headImage;
    /**
     * Scaled copy currently shown in headImage. It stays null until refreshAvatar finds a head
     * file it can decode.
     */
    Bitmap avatarBitmap = null;

    ViewGroup returnButton;
    ViewGroup headLayout;
    ViewGroup nickLayout;
    ViewGroup idLayout;
    ViewGroup phoneLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_page_my_info_optm);
		
		myApplication = (MyApplication)getApplication();

        // 左上角返回按钮
        returnButton = (ViewGroup) findViewById(R.id.returnButton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        headImage = (ImageView) findViewById(R.id.myHead);
		nickText = (TextView) findViewById(R.id.myNick);
        nickText.setText(UserManager.getInstance(getApplicationContext()).getNick());
        idText = (TextView) findViewById(R.id.myName);
        // Concatenating with "" turns the id into a String, so the CharSequence overload of
        // setText is called.
        idText.setText("" + UserManager.getInstance(getApplicationContext()).getId());
        phoneText = (TextView) findViewById(R.id.myPhone);
        phoneText.setText(UserManager.getInstance(getApplicationContext()).getPhone());

		initViews();
		// Result 1 only sets RESULT_OK. Result 2 reloads the avatar through runOnUiThread, so the
		// view is touched on the UI thread. Any other result is ignored.
		UserManager.getInstance(PageMyInfo.this).fetchHead(new HeadCallback() {
			@Override
			public void callBack(int resultId) {
                switch(resultId) {
                case 1:
                    setResult(RESULT_OK);
                    break;
                case 2:
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            refreshAvatar();
                        }
                    });
                    break;
                }
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Runs on every resume, so an avatar stored while the page was hidden is shown.
        refreshAvatar();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	public void initViews() {
        headLayout = (ViewGroup) findViewById(R.id.headLayout);
        nickLayout = (ViewGroup) findViewById(R.id.nickLayout);
        idLayout = (ViewGroup) findViewById(R.id.idLayout);
        phoneLayout = (ViewGroup) findViewById(R.id.phoneLayout);
        headLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 上传头像
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 is the one onActivityResult handles for the picked image.
                startActivityForResult(intent, 2);
            }
        });
        nickLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 修改昵称
                showNickEditDialog();
            }
        });
        idLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        phoneLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
	}

    /**
     * Decodes the file at UserManager's head path. If the path is empty or decoding returns null,
     * the image on screen is left unchanged.
     */
    public void refreshAvatar() {
        String headPath = UserManager.getInstance(getApplicationContext())
                .getHeadPath();
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(headPath)) {
            bitmap = BitmapUtils.decodeFile(new File(headPath));
        }
        if (bitmap != null) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            // Converts a 60 dp edge to pixels, rounded. At density 2.0 this gives 60 * 2.0 + 0.5 =
            // 120.5, which the int cast truncates to 120.
            int size = (int) (60 * density + 0.5f);
            // The previous scaled bitmap is recycled before it is replaced, so this page holds
            // only one at a time.
            if (avatarBitmap != null) {
                avatarBitmap.recycle();
            }
            avatarBitmap = BitmapUtils.scaleBitmap(bitmap, size);
            if (headImage != null) {
                headImage.setImageBitmap(avatarBitmap);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    try {
                        // 选择完文件后，裁剪，转换，存储
                        String path = FileUtils.getPathFromUri(this,
                                data.getData());
                        // The name includes the current time in milliseconds, so each pick writes
                        // a new file in the cache directory.
                        final String tempAvatarPath = getCacheDir() + "/temp_"
                                + System.currentTimeMillis() + ".jpeg";
                        showProgressMessage(R.string.label_modify_user_modifying_avatar);
                        // If the path is empty, or decoding with 720 as the size argument and
                        // saving fails, the flow stops here: the progress dialog is dismissed and
                        // a failure toast is shown.
                        if (TextUtils.isEmpty(path)
                                || !BitmapUtils.saveBitmap(
                                BitmapUtils.decodeSquareFile(path,
                                        720),
                                tempAvatarPath)) {
                            dismissProgressDialog();
                            ToastUtils
                                    .getInstance()
                                    .showToast(
                                            getString(R.string.toast_modify_nickname_failed));
                            return;
                        }
                        // 上传头像文件
                        UserManager.getInstance(getApplicationContext()).uploadHead(tempAvatarPath,
                                new ResultCallback() {
                                    @Override
                                    public void callBack(int resultId) {
                                        // Once the upload reports back, the temporary file is
                                        // deleted whether it succeeded or not.
                                        dismissProgressDialog();
                                        new File(tempAvatarPath).delete();
                                        switch (resultId) {
                                            case 0:
                                                // Result 0 means success. The avatar and toast are
                                                // updated on the UI thread, and RESULT_OK tells the
                                                // caller the profile changed.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refreshAvatar();
                                                        ToastUtils
                                                                .getInstance()
                                                                .showToast(
                                                                        getString(R.string.toast_modify_nickname_success));
                                                        setResult(RESULT_OK);
                                                    }
                                                });
                                                break;
                                            default:
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtils
                                                                .getInstance()
                                                                .showToast(
                                                                        getString(R.string.toast_modify_nickname_failed));
                                                    }
                                                });
                                                break;
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }


	@Override
	public void onDestroy() {
        // Recycles the bitmap this page owns before the activity is destroyed.
        if (avatarBitmap != null) {
        	avatarBitmap.recycle();
        }
		super.onDestroy();
	}

	/*
	 * 修改昵称对话框
	 */
	private void showNickEditDialog() {
		final Dialog dialog = new Dialog(this, R.style.U9DialogTheme);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_user_input_name, null);
		final EditText nickEdit = (EditText)view.findViewById(R.id.nickEdit);
		TextView cancelView = (TextView)view.findViewById(R.id.btn_cancel);
		TextView okView = (TextView)view.findViewById(R.id.btn_ok);
		nickEdit.setText(UserManager.getInstance(getApplicationContext()).getNick());
		// The cursor is moved to the end of the prefilled nickname only when it is shorter than
		// max_nick_length.
		int length = UserManager.getInstance(getApplicationContext()).getNick().length();
		if (length < getResources().getInteger(R.integer.max_nick_length)) {
			nickEdit.setSelection(length);
		}
		okView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog closes before validation, so an empty or too-long entry only shows a
				// toast, and the user has to open the dialog again.
				dialog.cancel();
				final String nick = nickEdit.getText().toString();
				if ("".equals(nick)) {
					ToastUtils.getInstance().showToast(getString(R.string.toast_modify_nickname_error_empty));
				} else if (nick.length()>getResources().getInteger(R.integer.max_nick_length)) {
					ToastUtils.getInstance().showToast(getString(R.string.toast_modify_nickname_error_too_long));
				} else {
					showProgressMessage(R.string.label_modify_user_modifying_nickname);
					UserManager.getInstance(getApplicationContext()).changeNick(nick, new ResultCallback(){
						@Override
						public void callBack(int resultId) {
							// The progress dialog is dismissed on every result. On success the
							// label is set to the submitted nick directly, not read back from
							// UserManager.
							dismissProgressDialog();
							switch (resultId) {
	                        case 0:
	                            runOnUiThread(new Runnable() {
	                            	@Override
	                            	public void run() {
	                            		ToastUtils.getInstance().showToast(getString(R.string.toast_modify_nickname_success));
	                                    nickText.setText(nick);
	                            	}
	                            });
	                            break;
	                        default:
	                            runOnUiThread(new Runnable() {
	                            	@Override
	                            	public void run() {
	                            		ToastUtils.getInstance().showToast(getString(R.string.toast_modify_nickname_failed));
	                            	}
	                            });
	                            break;
	                        }
						}
					});
				}
			}
		});
		cancelView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
