/*
 * Shows the settings of the device's own hotspot: SSID, optional password, an on/off switch, a QR
 * code for guests and a refreshable list of connected devices. A SelfApPresenter, set through
 * setPresenter before the views exist, owns the data. User actions go to it, and it answers
 * through the SelfApView methods, several of which post their work to the UI thread. Once the
 * views are inflated, refreshUi copies the presenter's state in, then attaches the switch
 * listeners and requests the device list. The password row and the refresh tip change height
 * through lazily built animators, guarded by flags that drop a request while one runs or when the
 * row is already in that state.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.EditDialog;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.usewifi.cache.GuestWifiQrDialog;
import com.soldetra.soldetra.ui.widget.AnimViewWrapper;
import com.soldetra.soldetra.util.AnchorStatistic;

import java.util.ArrayList;
import java.util.List;

/**
 * As the adapter's OnKickListener, the fragment receives the address of each guest the user kicks,
 * and onKick passes it to the presenter.
 */
public class ApFragment extends BaseFragment implements SelfApView,
        ConnectionAdapter.OnKickListener {

    // region system method
    public static ApFragment newInstance() {
        // The arguments are empty, so no settings are kept in them; the fragment gets all its data
        // from the presenter, which has to be set separately.
        Bundle args = new Bundle();

        ApFragment fragment = new ApFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable
     ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated without attaching, because the fragment manager adds the returned
        // view to the container itself.
        mRootView = inflater.inflate(R.layout.fragment_self_ap, container,
                false);
        // initViews must run here, before onViewCreated, because refreshUi uses the views it finds
        // without null checks.
        initViews();
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If no presenter is set by this point, the views keep their layout defaults and no device
        // refresh is requested.
        refreshUi();
    }

    // endregion

    // region fields
    private SelfApPresenter presenter;

    /**
     * Set as the last step of initViews. Until then the four animation methods return without
     * doing anything, since the views they animate have not been found yet.
     */
    private boolean initialized = false;
    private TextView ssidView;
    private CheckBox passwordSwitch;
    private TextView passwordView;
    /**
     * In this class only showDevices changes the contents of this list.
     */
    private List<ConnectedDevice> connections = new ArrayList<>();
    private ConnectionAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ViewGroup qrCodeGroup;
    private CheckBox openSwitch;
    /**
     * Whether the password row is at full height. refreshUi sets it along with the starting
     * height, and after that only the end callbacks of the password animators change it.
     */
    private boolean passwordVisible = false;
    /**
     * True from the start to the end of a password animation. expandPassword and collapsePassword
     * do nothing while it is set, so a second toggle of the switch during the 300 ms is dropped.
     */
    private boolean passwordAnimating = false;
    private Animator expandPasswordAnimator;
    private Animator collapsePasswordAnimator;
    private AnimViewWrapper passwordWrapper;
    private ViewGroup passwordGroup;
    /**
     * Created on first use and reused for later shows, so its dismiss listener is attached only
     * once.
     */
    private GuestWifiQrDialog qrDialog;
    private ViewGroup refreshTipGroup;
    /**
     * The same pair of flags as for the password row, for the refresh tip; only the tip animators
     * change them after creation.
     */
    private boolean tipVisible = false;
    private boolean tipAnimating = false;
    private Animator expandAnimator;
    private Animator collapseAnimator;
    private AnimViewWrapper refreshTipWrapper;
    // endregion

    @Override
    public void setPresenter(SelfApPresenter presenter) {
        // Must be called before the view is created for refreshUi to fill the screen. Every use of
        // the presenter checks it for null, so without one nothing reaches a presenter.
        this.presenter = presenter;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only these four view ids are handled here; any other click goes only to the base class.
        switch (v.getId()){
            case R.id.btn_back_home:
                getActivity().finish();
                break;
            case R.id.group_ssid:
                editSsid();
                break;
            case R.id.group_password:
                editPassword();
                break;
            case R.id.btn_show_qr_code:
                showQrDialog();
                break;
        }
    }

    @Override
    public void showDevices(final List<ConnectedDevice> connectedDevices) {
        // `connections` is the same list instance the adapter was built with. It is refilled in
        // place, on the UI thread where the adapter reads it, so the adapter sees the new rows
        // without being replaced.
        if (mActivity != null) {
            // The refill and the view work are posted to the UI thread, and stop the
            // pull-to-refresh spinner once results arrive. If the fragment is not attached,
            // nothing is posted.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connections.clear();
                    connections.addAll(connectedDevices);
                    if (refreshLayout != null) {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void dismissProgressDialog() {
        dismissDialog();
    }

    @Override
    public void showProgressMessage(int msgRes) {
        showMessageRes(msgRes);
    }

    @Override
    public void onKick(String address) {
        // With no presenter the kick is dropped.
        if (presenter != null) {
            presenter.disconnectGuest(address);
        }
    }

    @Override
    public void showGuestDisconnected(final String address) {
        showMessageRes(R.string.label_guest_wifi_kicking);
        // 10000 ms, that is 10 seconds, later the message is dismissed and the presenter is asked
        // to remove the guest by address. Each call schedules its own delayed removal.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                if (presenter != null) {
                    presenter.removeGuest(address);
                }
            }
        }, 10000L);
    }

    @Override
    public void showOpened() {
        // The view changes are posted to the UI thread; if the fragment has no activity, the call
        // does nothing.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (qrCodeGroup != null) {
                        qrCodeGroup.setVisibility(View.VISIBLE);
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
    }

    @Override
    public void showClosed() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (qrCodeGroup != null) {
                        qrCodeGroup.setVisibility(View.GONE);
                    }
                    if (refreshLayout != null) {
                        // INVISIBLE, unlike GONE for the QR group, keeps the list's space in the
                        // layout while the hotspot is off.
                        refreshLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    // region biz codes
    private void refreshUi() {
        // Reads SSID, password and both switch states from the presenter. The views must already
        // exist, so this runs only from onViewCreated.
        if (presenter != null) {
            ssidView.setText(presenter.getSsid());
            passwordView.setText(presenter.getPassword());
            // Each switch is set to its starting state before its listener is attached, so
            // restoring the state does not open or close the hotspot or change the password
            // setting.
            if (presenter.isOpen()) {
                openSwitch.setChecked(true);
                showOpened();
            } else {
                openSwitch.setChecked(false);
                showClosed();

            }
            openSwitch.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // Turning the switch on checks the fields and opens the hotspot through
                    // saveSettings; turning it off closes it through closeAp.
                    if (isChecked) {
                        AnchorStatistic.getInstance().record(302, 0L);
                        saveSettings();
                    } else {
                        closeAp();
                    }
                }
            });
            // The row's parent must be a LinearLayout for this cast to hold.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    passwordGroup.getLayoutParams();
            // The starting height is set directly, with no animation, and passwordVisible is
            // matched to it so the first toggle runs the right animator. For example, an enabled
            // password gives 56 dp and true, so unchecking later runs the collapse.
            if (presenter.isPasswordEnabled()) {
                passwordVisible = true;
                passwordSwitch.setChecked(true);
                params.height = DisplayUtils.dp2px(56);
            } else {
                passwordVisible = false;
                passwordSwitch.setChecked(false);
                params.height = 0;
            }
            passwordGroup.setLayoutParams(params);
            passwordGroup.requestLayout();
            passwordSwitch.setOnCheckedChangeListener(new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    // The presenter is told first, then the row animates; the animation runs
                    // whether or not a presenter exists.
                    if (presenter != null) {
                        presenter.updatePasswordEnabled(getSoldeTraManager(), isChecked);
                    }
                    if (isChecked) {
                        expandPassword();
                    } else {
                        collapsePassword();
                    }
                }
            });

            // The device list is requested last, once the screen shows the current settings.
            presenter.refreshDevices();
        }
    }
    private void initViews() {
        openSwitch = (CheckBox) findById(R.id.cb_open_self_ap);
        passwordSwitch = (CheckBox) findById(R.id.cb_use_password);
        ssidView = (TextView) findById(R.id.tv_ssid);
        setOnClick(R.id.group_ssid);
        passwordView = (TextView) findById(R.id.tv_password);
        // setOnClick returns the view it registered, which is also kept as the row that the
        // password animators resize.
        passwordGroup = (ViewGroup) setOnClick(R.id.group_password);
        qrCodeGroup = (ViewGroup) findById(R.id.group_show_qr_code);
        setOnClick(R.id.btn_show_qr_code);
        RecyclerView connectionView = (RecyclerView) findById(R.id
                .rv_connections);
        connectionView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter holds the `connections` list by reference; showDevices relies on this.
        adapter = new ConnectionAdapter(connections);
        adapter.setListener(this);
        connectionView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) findById(R.id.sr_connections);
        refreshLayout.setColorSchemeColors(ResourceUtils.getColor(getContext(),
                R.color.color_primary));
        // Pull-to-refresh asks the presenter for devices; showDevices stops the spinner when the
        // list arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout
                .OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refreshDevices();
                }
            }
        });
        setOnClick(R.id.btn_back_home);
        // The refresh tip is only looked up here; its height is driven later by the tip animators.
        refreshTipGroup = (ViewGroup) findById(R.id.group_refresh_tip);
        initialized = true;
    }

    private void showQrDialog() {
        if (presenter != null) {
            // The dialog is built once; each time it is dismissed, the refresh tip view is passed
            // to the presenter's onRefreshClick.
            if (qrDialog == null) {
                qrDialog = new GuestWifiQrDialog(getContext());
                qrDialog.setOnDismissListener(new DialogInterface
                        .OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (presenter != null) {
                            presenter.onRefreshClick(refreshTipGroup);
                        }
                    }
                });
            }
            // The QR text is rebuilt on every show, so SSID or password edits made since the last
            // show are included.
            qrDialog.setQrText(presenter.buildQrContent());
            qrDialog.show();
        }
    }

    private void editSsid() {
        // The dialog starts with the SSID currently on screen. An empty entry shows a toast and
        // leaves the dialog open for another try.
        final EditDialog.Builder builder = new EditDialog.Builder(getContext());
        builder.setTitle(R.string.title_self_ap_edit_ssid);
        builder.setHint(R.string.hint_self_ap_edit_ssid);
        builder.setInputText(ssidView.getText().toString());
        builder.setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ssid = builder.getInput();
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.getInstance().showToastRes(R.string
                            .toast_share_error_no_ssid);
                } else {
                    // On a valid entry the keyboard is hidden, the presenter updated, and the
                    // label changed at once, without waiting for any result from the presenter.
                    KeyboardUtils.hideSoftInputForActivity(getActivity());
                    if (presenter != null) {
                        presenter.updateSsid(getSoldeTraManager(), ssid);
                    }
                    ssidView.setText(ssid);
                    builder.dismiss();
                }
            }
        });
        builder.setCancelButton(R.string.btn_common_cancel, new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.getDialog();
    }

    private void editPassword() {
        final EditDialog.Builder builder = new EditDialog.Builder(getContext());
        builder.setTitle(R.string.title_self_ap_edit_password);
        builder.setHint(R.string.hint_self_ap_edit_password);
        builder.setInputText(passwordView.getText().toString());
        // The visible-password input type shows the typed characters instead of masking them, so
        // the user can check the new password.
        builder.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        builder.setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = builder.getInput();
                // Passwords shorter than 8 characters are refused, as when the hotspot is opened.
                if (TextUtils.isEmpty(password) || password.length() < 8) {
                    ToastUtils.getInstance().showToastRes(R.string
                            .toast_share_error_password_too_short);
                } else {
                    KeyboardUtils.hideSoftInputForActivity(getActivity());
                    if (presenter != null) {
                        presenter.updatePassword(getSoldeTraManager(), password);
                    }
                    passwordView.setText(password);
                    builder.dismiss();
                }
            }
        });
        builder.setCancelButton(R.string.btn_common_cancel, new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.getDialog();
    }

    /**
     * Collects the hotspot settings from the views, not from the presenter, and opens the hotspot
     * only when they pass the same checks the edit dialogs use.
     */
    private void saveSettings() {
        if (presenter != null) {
            String ssid = ssidView.getText().toString();
            if (TextUtils.isEmpty(ssid)) {
                ToastUtils.getInstance().showToastRes(R.string
                        .toast_share_error_no_ssid);
            } else {
                // A null password, kept when the password switch is off, asks for an open network.
                String password = null;
                if (passwordSwitch.isChecked()) {
                    password = passwordView.getText().toString();
                    // For example, a 7-character password shows the too-short toast and returns
                    // without calling the presenter.
                    if (TextUtils.isEmpty(password) ||
                            password.length() < 8) {
                        ToastUtils.getInstance().showToastRes(R.string
                                .toast_share_error_password_too_short);
                        return;
                    }
                }
                presenter.openSelfAp(getSoldeTraManager(), ssid, password);
            }
        }
    }

    private void closeAp() {
        if (presenter != null) {
            presenter.closeSelfAp(getSoldeTraManager());
        }
    }

    @Override
    public void startRefreshAnimation() {
        // Runs only after initViews, when no tip animation is running and the tip is hidden, so a
        // repeated start while the tip is shown is ignored.
        if (initialized && !tipAnimating && !tipVisible) {
            if (refreshTipWrapper == null) {
                // initAnimators builds the password and tip animators together, so whichever
                // method first finds its wrapper null builds both pairs.
                initAnimators();
            }
            expandAnimator.start();
        }
    }

    @Override
    public void stopRefreshAnimation() {
        // Mirrors startRefreshAnimation: the tip collapses only when it is shown and idle.
        if (initialized && !tipAnimating && tipVisible) {
            if (refreshTipWrapper == null) {
                initAnimators();
            }
            collapseAnimator.start();
        }
    }

    private void expandPassword() {
        // The same guards as the tip methods, using the password flags; passwordVisible from
        // refreshUi keeps an already expanded row from expanding again.
        if (initialized && !passwordAnimating && !passwordVisible) {
            if (passwordWrapper == null) {
                initAnimators();
            }
            expandPasswordAnimator.start();
        }
    }

    private void collapsePassword() {
        if (initialized && !passwordAnimating && passwordVisible) {
            if (passwordWrapper == null) {
                initAnimators();
            }
            collapsePasswordAnimator.start();
        }
    }

    private void initAnimators() {
        // Each animator drives the wrapper's height property. Given one target value,
        // ObjectAnimator takes the current height as the start, so expand runs from the present
        // height to 56 dp and collapse down to 0.
        passwordWrapper = new AnimViewWrapper(passwordGroup);
        expandPasswordAnimator = ObjectAnimator.ofInt(passwordWrapper, "height",
                DisplayUtils.dp2px(56));
        // Expanding decelerates and collapsing accelerates then decelerates; all four animators
        // last 300 ms.
        expandPasswordAnimator.setInterpolator(new DecelerateInterpolator());
        expandPasswordAnimator.setDuration(300);
        expandPasswordAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The flags change only in these callbacks: animating while running, and the
                // visible state once the end is reached.
                passwordAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                passwordAnimating = false;
                passwordVisible = true;
            }
        });

        collapsePasswordAnimator = ObjectAnimator.ofInt(passwordWrapper,
                "height", 0);
        collapsePasswordAnimator.setInterpolator(new
                AccelerateDecelerateInterpolator());
        collapsePasswordAnimator.setDuration(300);
        collapsePasswordAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                passwordAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                passwordAnimating = false;
                passwordVisible = false;
            }
        });

        refreshTipWrapper = new AnimViewWrapper(refreshTipGroup);
        // The tip animates between 0 and 24 dp.
        final int tipHeight = DisplayUtils.dp2px(24);
        expandAnimator = ObjectAnimator.ofInt(refreshTipWrapper, "height", tipHeight);
        expandAnimator.setDuration(300);
        expandAnimator.setInterpolator(new DecelerateInterpolator());
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                tipAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tipAnimating = false;
                tipVisible = true;
            }
        });

        collapseAnimator = ObjectAnimator.ofInt(refreshTipWrapper, "height", 0);
        collapseAnimator.setDuration(300);
        collapseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        collapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                tipAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tipAnimating = false;
                tipVisible = false;
            }
        });
    }
    // endregion
}
