/*
 * The guest WiFi screen. After a presenter is attached, onViewCreated asks it to refresh. The
 * presenter answers through the GuestWifiView methods, which fill in the SSID, tip, QR code and
 * connection list. User actions from the buttons, swipe refresh, fee checkbox, row disconnects and
 * the credential and password dialogs are forwarded back to the presenter. The connections list is
 * shared with GuestWiFiAdapter and refilled in place. A tip area grows while loading and shrinks
 * when the list arrives, coordinated through the animating and tipHidden flags.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.util.AnchorStatistic;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.SafeClickListener;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.widget.AnimViewWrapper;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.List;

public class GuestWifiFragment extends BaseFragment implements GuestWiFiAdapter.OnDisconnectListener, GuestWifiView {

    // 相关数据对象
    private GuestWifiScreenPresenter presenter;
    /**
     * This same list object is given to the adapter in initViews, so showGuests clears and refills
     * it instead of assigning a new one.
     */
    private List<GuestConnection> connections = new ArrayList<>();
    /**
     * Recycled before each new QR code is drawn, so only the latest bitmap is kept.
     */
    private Bitmap qrBitmap;
    private boolean viewCreated = false; // 控件是否已初始化，未初始化时不执行显示数据的逻辑

    // Views
    private TextView ssidText; // SSID
    private TextView tipText; // 提示信息
    private ViewGroup refreshTipGroup; // 正在刷新中的提示区域
    private ViewGroup connectionsGroup; // 连接列表区域
    private SwipeRefreshLayout refreshLayout; // 刷新区域
    private GuestWiFiAdapter connectionsAdapter; // 适配器
    private Button modifyButton; // 修改账号密码
    private CheckBox pkuFeeCheckBox; // 是否接入收费账号
    private Button kickAllButton; // 踢所有人下线
    private ImageView qrImageView; // 二维码
    private TextView scanTipText; // 扫码提示信息
    private ViewGroup accessPkuFeeGroup; // 接入收费账户的选择区域
    private TextView connectionsCountText; // 当前连接数量

    // 动画
    private boolean animating = false;
    /**
     * Both animators and tipWrapper are created together on the first showLoading, so they stay
     * null until then.
     */
    private Animator tipShrinkAnimator;
    private Animator tipRestoreAnimator;
    private AnimViewWrapper tipWrapper;
    /**
     * This is true after tipShrinkAnimator ends and false after tipRestoreAnimator ends.
     * showLoading only runs the shrink animation, which grows the tip to 24 dp, while it is false.
     */
    private boolean tipHidden = false;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews runs before the view is returned, so every view field is set by the time
        // onViewCreated starts loading.
        mRootView = inflater.inflate(R.layout.fragment_guest_wifi, container, false);
        initViews();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after the views exist, so the presenter's answers find them in
        // place.
        loadData();
    }

    @Override
    public void onDestroyView() {
        // Asks the presenter to clear its guests before the views go away.
        if (presenter != null) {
            presenter.clearGuests(false);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; the switch then routes by view id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_kick_all:
                confirmKickAll();
                break;
            case R.id.btn_modify:
                if (presenter != null) {
                    // The current state of the fee checkbox goes along with the retry.
                    presenter.retryConnect(pkuFeeCheckBox.isChecked());
                }
                break;
            case R.id.group_show_connections:
                if (presenter != null) {
                    presenter.onStart();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void attachPresenter(GuestWifiScreenPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showConfig(final GuestWifiConfig config) {
        // Calls made before initViews finishes, with a null config, or without an activity are
        // dropped; the view changes are posted to the UI thread.
        if (!viewCreated || config == null || mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ssidText.setText(config.getSsid());
                if (config.isPku()) {
                    tipText.setText(R.string.label_guest_wifi_pku_tip);
                    // Mode 1 is the PKU layout and 2 the access-point layout, the same numbers
                    // GuestWifiConfig uses for mMode.
                    connectionsAdapter.setMode(1);
                    pkuFeeCheckBox.setVisibility(View.VISIBLE);
                    accessPkuFeeGroup.setVisibility(View.VISIBLE);
                    scanTipText.setText(R.string.label_guest_wifi_scan_pku);
                    modifyButton.setText(R.string.btn_guest_wifi_modify_pku_info);
                } else {
                    tipText.setText(R.string.label_guest_wifi_tip);
                    connectionsAdapter.setMode(2);
                    pkuFeeCheckBox.setVisibility(View.GONE);
                    accessPkuFeeGroup.setVisibility(View.GONE);
                    scanTipText.setText(R.string.label_guest_wifi_scan);
                    modifyButton.setText(R.string.btn_guest_wifi_modify_wifi_pwd);
                }
                // Rows are redrawn so they pick up the adapter's new mode.
                connectionsAdapter.notifyDataSetChanged();
                if (qrBitmap != null && !qrBitmap.isRecycled()) {
                    qrBitmap.recycle();
                    qrBitmap = null;
                }
                // The PKU code depends on the fee checkbox: checked gives type 1 and unchecked
                // gives type 0 in buildPkuParams. Either code is rendered at dp2px(300).
                if (config.isPku()) {
                    qrBitmap = BitmapUtils.createQrCode(config.buildPkuParams(pkuFeeCheckBox.isChecked()), DisplayUtils.dp2px(300));
                } else {
                    qrBitmap = BitmapUtils.createQrCode(config.buildApParams(), DisplayUtils.dp2px(300));
                }
                qrImageView.setImageBitmap(qrBitmap);
            }
        });
    }

    @Override
    public void showGuests(final List<GuestConnection> guests) {
        // The shared list is refilled on the UI thread together with the view updates, since the
        // adapter reads it there. guests must not be null.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connections.clear();
                    connections.addAll(guests);
                    // Stops the spinner that a pull-to-refresh started.
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // A loading tip still growing is ended first, so the arriving list always
                    // takes the tip back.
                    if (tipWrapper != null) {
                        // Cancelling a running ValueAnimator also fires onAnimationEnd, which
                        // clears animating and sets tipHidden, so the check below sees a grown,
                        // idle tip.
                        tipShrinkAnimator.cancel();
                        // If the restore animator is itself running, animating is true and the
                        // animator is not restarted.
                        if (tipHidden && !animating) {
                            tipRestoreAnimator.start();
                        }
                    }
                    if (connectionsAdapter != null) {
                        connectionsAdapter.notifyDataSetChanged();
                    }
                    // Only checked rows are counted; after a new-only load these are the accounts
                    // missing from the last full load, and this device never counts. Example: the
                    // current row plus two new guests gives 2.
                    int selected = 0;
                    for (GuestConnection connection : connections) {
                        if (connection.isChecked()) {
                            selected += 1;
                        }
                    }
                    connectionsCountText.setText(String.format("%d", selected));
                    // The button is hidden only for an empty list; a list holding just this device
                    // still shows it.
                    kickAllButton.setVisibility(connections.size() == 0 ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    // 断开某个访客
    @Override
    public void onDisconnect(final String account) {
        // Row disconnect buttons from the adapter arrive here and go to the presenter.
        if (presenter != null) {
            presenter.disconnectGuest(account);
        }
    }

    @Override
    public void showGuestDisconnected(final String address) {
        // The kicking message appears at once. new Handler() below binds to the calling thread's
        // Looper, so this must be called on a thread that has one, normally the UI thread.
        showMessageRes(R.string.label_guest_wifi_kicking);
        // 10秒之后关闭提示并移除该访客
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removal waits for the 10000 ms delay, so the row stays listed while the message
                // is up.
                dismissDialog();
                if (presenter != null) {
                    presenter.removeGuest(address);    // 移除元素
                }
            }
        }, 10000);
    }

    @Override
    public void showLoading() {
        // The call is ignored unless views exist, no tip animation is running and the tip is
        // not already grown; the guest list arriving in showGuests shrinks it back.
        if (!viewCreated || animating) return;
        if (tipHidden) return;
        if (tipWrapper == null) {
            // The first use builds the animators and tipWrapper; later calls reuse them.
            initAnimators();
        }
        // When the grow animation ends it sets tipHidden, which blocks further calls until
        // showGuests restores the tip.
        tipShrinkAnimator.start();
    }

    @Override
    public void showQrCode(String code) {
        // Unlike showConfig, this does not post to the UI thread, so callers must already be on
        // it; the old bitmap is freed first.
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
        }
        qrBitmap = BitmapUtils.createQrCode(code, DisplayUtils.dp2px(300));
        qrImageView.setImageBitmap(qrBitmap);
    }

    @Override
    public void showCredentials(final String account, final String password, final boolean showQuitTip) {
        // Dialog for the campus account and password. OK turns to the primary colour once the
        // password has at least one character, and its click still checks both fields.
        final Dialog dialog = new Dialog(getContext(), R.style.U9DialogTheme);
        View dialogView = View.inflate(getContext(), R.layout.dialog_sharewifi_input_pku_info, null);
        final EditText accountEdit = (EditText) dialogView.findViewById(R.id.myPkuAccount);
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.myPkuPassword);
        CheckBox showPwdCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_show_pwd);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.btn_cancel);
        final TextView okText = (TextView) dialogView.findViewById(R.id.btn_ok);
        accountEdit.setText(account);
        passwordEdit.setText(password);
        // A prefilled password lights OK before any typing, since the watcher below fires only on
        // edits.
        if (!TextUtils.isEmpty(password)) {
            okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
        }
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (passwordEdit.getText().toString().length() >= 1) {
                    okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                } else {
                    okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable));
                }
            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus the cursor moves after the existing text, so typing appends.
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
            }
        });
        showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the password in clear text and unchecked masks it; the cursor
                    // is then put back at the end.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
        cancelText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                // With showQuitTip set, this button also finishes the activity; the back key only
                // cancels the dialog, because no cancel listener is set here.
                KeyboardUtils.hideSoftInput(view);
                dialog.cancel();
                if (showQuitTip && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        okText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                String newAccount = accountEdit.getText().toString();
                String newPassword = passwordEdit.getText().toString();
                // The account is checked before the password, so an empty account shows its toast
                // even when the password is also empty; on either error the dialog stays open.
                if (TextUtils.isEmpty(newAccount)) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_pku_no_account);
                } else if (TextUtils.isEmpty(newPassword)) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_pku_no_password);
                } else {
                    AnchorStatistic.getInstance().record(500, 0L);
                    if (presenter != null) {
                        // The dialog closes even when no presenter is attached.
                        presenter.setCredentials(newAccount, newPassword);
                    }
                    dialog.dismiss();
                }

            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    @Override
    public void showConnecting(final String ssid, final String password, final boolean showQuitTip) {
        // Dialog for the shared AP password. Both the OK colour and its click use an 8-character
        // minimum. Example: "abcdefg" (7 characters) keeps OK grey, and clicking it shows the
        // too-short toast.
        final Dialog dialog = new Dialog(getContext(), R.style.U9DialogTheme);
        View dialogView = View.inflate(getContext(), R.layout.dialog_sharewifi_create_share_ap, null);
        TextView ssidText = (TextView) dialogView.findViewById(R.id.myAPSSID);
        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.myAPPassword);
        CheckBox showPwdCheckBox = (CheckBox) dialogView.findViewById(R.id.cb_show_pwd);
        TextView cancelText = (TextView) dialogView.findViewById(R.id.btn_cancel);
        final TextView okText = (TextView) dialogView.findViewById(R.id.btn_ok);
        ssidText.setText(ssid);
        passwordEdit.setText(password);
        if (!TextUtils.isEmpty(password)) {
            okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
        }
        passwordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (passwordEdit.getText().toString().length() >= 8) {
                    okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                } else {
                    okText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable));
                }
            }
        });
        showPwdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
        cancelText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                // dialog.cancel() fires the OnCancelListener set below, so both this button and
                // the back key finish the activity when showQuitTip is set.
                KeyboardUtils.hideSoftInput(view);
                dialog.cancel();
            }
        });
        okText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick() {
                String newPwd = passwordEdit.getText().toString();
                // A shorter password leaves the dialog open; only a valid one reaches
                // applyPassword and closes the dialog.
                if (newPwd.length() < 8) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_guest_wifi_error_password_too_short);
                } else {
                    AnchorStatistic.getInstance().record(500, 0L);
                    if (presenter != null) {
                        presenter.applyPassword(newPwd);
                    }
                    dialog.dismiss();
                }

            }
        });

        dialog.setContentView(dialogView);
        // This listener covers every cancel path, unlike the credentials dialog, which finishes
        // the activity only from its cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (showQuitTip && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        dialog.show();
    }

    // 加载列表数据
    private void loadData() {
        // This is the same refresh that GuestWifiConfig's disconnect callback triggers on success.
        if (presenter != null) {
            presenter.refreshConnection();
        }
    }

    // 加载组件
    private void initViews() {
        // The flag stays false during the lookups and becomes true at the end, so showConfig and
        // showLoading ignore calls until every view field is assigned.
        viewCreated = false;
        ssidText = (TextView) findById(R.id.tv_ssid);
        tipText = (TextView) findById(R.id.tv_guest_wifi_tip);
        refreshTipGroup = (ViewGroup) findById(R.id.group_refresh_tip);
        connectionsGroup = (ViewGroup) findById(R.id.group_connections);
        refreshLayout = (SwipeRefreshLayout) findById(R.id.sr_connections);
        refreshLayout.setColorSchemeColors(ResourceUtils.getColor(getContext(), R.color.color_primary));
        // A pull asks the presenter to reload; showGuests stops the spinner when the list arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshConnections();
            }
        });
        RecyclerView recyclerView = (RecyclerView) findById(R.id.rv_connections);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the connections list itself rather than a copy, and reports row
        // disconnects back through this fragment.
        connectionsAdapter = new GuestWiFiAdapter(getContext(), connections);
        connectionsAdapter.setListener(this);
        recyclerView.setAdapter(connectionsAdapter);
        // setOnClick sends clicks to onClick above and returns the view, which is cast here.
        modifyButton = (Button) setOnClick(R.id.btn_modify);
        pkuFeeCheckBox = (CheckBox) findById(R.id.cb_access_pku_fee);
        // Toggling the fee option asks the presenter for a new QR code with the new value.
        pkuFeeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onPkuFeeChanged();
            }
        });
        kickAllButton = (Button) setOnClick(R.id.btn_kick_all);
        qrImageView = (ImageView) findById(R.id.iv_qr_code);
        scanTipText = (TextView) findById(R.id.tv_scan_tip);
        accessPkuFeeGroup = (ViewGroup) findById(R.id.group_access_pku_fee);
        connectionsCountText = (TextView) findById(R.id.tv_connections_count);
        // Tapping this group calls presenter.onStart through onClick.
        setOnClick(R.id.group_show_connections);
        viewCreated = true;
    }

    // 刷新链接列表
    private void refreshConnections() {
        if (presenter != null) {
            presenter.reload();
        }
    }

    // 是否接入收费账号
    private void onPkuFeeChanged() {
        if (presenter != null) {
            presenter.showQrCode(pkuFeeCheckBox.isChecked());
        }
    }

    // 确认是否踢所有人下线
    private void confirmKickAll() {
        // Only the OK button kicks everyone; cancel just closes the builder's dialog.
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(getContext());
        builder.setMessage(R.string.label_guest_wifi_confirm_kick_all);
        builder.setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setOkButton(R.string.btn_guest_wifi_disconnect_ip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kickAll();
                builder.dismiss();
            }
        });
        builder.getDialog();
    }

    @Override
    public void showStarted() {
        // showStarted and showStopped only toggle whether the connection list area is visible.
        connectionsGroup.setVisibility(View.VISIBLE);
    }

    @Override
    public void showStopped() {
        connectionsGroup.setVisibility(View.GONE);
    }

    // 踢全部人下线
    private void kickAll() {
        if (presenter != null) {
            // A copy of every row, including this device and unchecked rows, is passed, so a later
            // refill in showGuests cannot change what the presenter is working on.
            List<GuestConnection> selected = new ArrayList<>();
            selected.addAll(connections);
            presenter.removeSelected(selected);
        }
    }

    // 初始化动画效果
    private void initAnimators() {
        // The wrapper exposes the tip group's height as the "height" property that the animators
        // drive.
        tipWrapper = new AnimViewWrapper(refreshTipGroup);
        int fromHeight = 0;
        // Growing targets 24 dp and restoring targets 0; each run takes 300 ms.
        int toHeight = DisplayUtils.dp2px(24);
        tipShrinkAnimator = ObjectAnimator.ofInt(tipWrapper, "height", toHeight);
        tipShrinkAnimator.setDuration(300);
        tipShrinkAnimator.setInterpolator(new DecelerateInterpolator());
        // Start listeners set animating, and end listeners clear it and flip tipHidden, which
        // showLoading and showGuests both check.
        tipShrinkAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
                tipHidden = true;
            }
        });
        tipRestoreAnimator = ObjectAnimator.ofInt(tipWrapper, "height", fromHeight);
        tipRestoreAnimator.setDuration(300);
        tipRestoreAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        tipRestoreAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
                tipHidden = false;
            }
        });
    }


}
