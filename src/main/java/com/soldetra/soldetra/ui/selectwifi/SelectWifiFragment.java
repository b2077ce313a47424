/*
 * Shows nearby Wi-Fi networks in two lists, a recommended list and a nearby list, plus a panel
 * that appears when Wi-Fi is off, all driven by a WifiListPresenter attached in newInstance. The
 * presenter supplies the single wifiList that both adapters read, and the WifiListView callbacks
 * update that list, switch modes, toggle the off-panel and prompt for passwords. Each switch
 * resizes two groups in opposite directions over 300 ms, then pins the shown group to MATCH_PARENT
 * and the hidden one to 0. The flags recommendExpanded and openWifiShown turn repeated requests
 * into no-ops, and a new switch cancels the opposite animator if it is still running.
 */
package com.soldetra.soldetra.ui.selectwifi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.KeyboardUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.TextViewUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.wifilist.WifiListPresenter;
import com.soldetra.soldetra.ui.wifilist.WifiListView;
import com.soldetra.soldetra.ui.wifilist.adapter.NearbyWifiAdapter;
import com.soldetra.soldetra.ui.wifilist.adapter.OnWifiActionListener;
import com.soldetra.soldetra.ui.wifilist.adapter.RecommendWifiAdapter;
import com.soldetra.soldetra.ui.widget.AnimViewWrapper;
import com.soldetra.soldetra.ui.widget.listener.SimpleTextWatcher;
import com.soldetra.soldetra.util.UsageStatistic;
import com.soldetra.soldetra.wifi.WifiNetwork;

import java.util.List;

public class SelectWifiFragment extends BaseMainFragment implements WifiListView, OnWifiActionListener {
    /**
     * Built by expandNearby and kept so that expandRecommend can cancel it while it is still
     * running.
     */
    private AnimatorSet nearbyAnimator;
    /**
     * Built by onWifiEnabled to bring the list area back; onWifiDisabled cancels it if it is still
     * running.
     */
    private AnimatorSet wifiListAnimator;
    /**
     * Built by expandRecommend; expandNearby cancels it if it is still running.
     */
    private AnimatorSet recommendAnimator;
    /**
     * Built by onWifiDisabled; onWifiEnabled cancels it if it is still running.
     */
    private AnimatorSet openWifiAnimator;
    private ViewGroup recommendGroup;
    private RecommendWifiAdapter recommendAdapter;
    private NearbyWifiAdapter nearbyAdapter;
    /**
     * Set only by newInstance and cleared in onDestroy. onCreate's loadWifiList dereferences it
     * directly, so the fragment has to be created through newInstance.
     */
    private WifiListPresenter presenter;

    private TextView recommendWifiText;
    private ImageView recommendIcon;

    private ViewGroup wifiListGroup;
    private ViewGroup recommendToggle;
    private ViewGroup nearbyGroup;
    /**
     * One list object shared by both adapters, so a single removal in onItemChanged is seen by
     * both of them.
     */
    private List<WifiNetwork> wifiList;
    private SwipeRefreshLayout recommendRefresh;
    private SwipeRefreshLayout nearbyRefresh;
    /**
     * Cached by getListHeight; it stays 0 until a positive value has been computed.
     */
    private int listHeight;

    private boolean initialized = false;
    /**
     * Starts true, so the first mode-1 request does nothing and the first mode-2 request performs
     * a real switch.
     */
    private boolean recommendExpanded = true;
    /**
     * True while a recommend/nearby switch animates; the opposite switch checks it before
     * cancelling the running set.
     */
    private boolean listAnimating = false;

    private ViewGroup openWifiGroup;
    private TextView openWifiTip;
    /**
     * Tracks whether the open Wi-Fi panel currently owns the space, so repeated disable or enable
     * callbacks do nothing.
     */
    private boolean openWifiShown = false;
    private boolean openWifiAnimating = false;

    protected final String TAG = "SelectWiFi";

    public SelectWifiFragment() {
        super();
    }

    public static SelectWifiFragment newInstance(WifiStatusController wifiStatusController) {
        SelectWifiFragment selectWifiFragment = new SelectWifiFragment();
        // The presenter receives this fragment as its view, and this is the only place the field
        // is assigned.
        selectWifiFragment.presenter = new WifiListPresenter(wifiStatusController, selectWifiFragment);
        return selectWifiFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, before onCreateView, so wifiList is already set when initViews hands
        // it to the adapters.
        loadWifiList();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_selcet_wifi, container, false);
        initViews();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The presenter is null after onDestroy, so every use of it is guarded.
        if (null != presenter) {
            presenter.loadWifiList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With Wi-Fi on, a scan starts each time the fragment resumes, and a connect check is
        // scheduled only while the device is not connected.
        if (getSoldeTraManager().isWifiEnabled()) {
            getSoldeTraManager().startScan();

            if (!getSoldeTraManager().isConnected()) {
                getSoldeTraManager().getConnector().scheduleConnectCheck();
            }
        } else {
            getSoldeTraManager().handleWifiDisabled();
        }

        if (null != presenter) {
            presenter.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != presenter) {
            // Recycled and then nulled so that later clicks and callbacks skip the presenter.
            presenter.recycle();
            presenter = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_show_recommend_wifi:
                if (null != presenter) {
                    // Mode 1 is the value onModeChanged maps to expandRecommend.
                    presenter.setMode(1);
                }
                break;
            case R.id.cv_open_wifi:
                if (null != presenter) {
                    presenter.disconnect();
                }
                break;
            default:
                // Ids not handled here, including group_disconnect_wifi registered in initViews,
                // fall through to the base class.
                super.onClick(v);
                break;
        }
    }

    @Override
    public boolean isViewAttached() {
        // The view counts as attached as long as the fragment is added to an activity.
        return isAdded();
    }

    @Override
    public void onScanStateChanged() {
        // Stops whichever pull-to-refresh spinner refreshWifi left running, since both lists start
        // the same scan.
        if (null != recommendRefresh && recommendRefresh.isRefreshing()) {
            recommendRefresh.setRefreshing(false);
        }

        if (null != nearbyRefresh && nearbyRefresh.isRefreshing()) {
            nearbyRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onWifiClick(WifiNetwork network) {
        if (null != presenter) {
            presenter.onWifiClick(network);
        }
    }

    @Override
    public void onShowNearbyClick() {
        if (null != presenter) {
            // Mode 2 is the value onModeChanged maps to expandNearby.
            presenter.setMode(2);
        }
    }

    @Override
    public void onWifiListChanged() {
        // Adapter notifications are posted to the UI thread and skipped when the fragment has no
        // activity; both adapters are refreshed because they share wifiList.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != nearbyAdapter) {
                        nearbyAdapter.notifyDataSetChanged();
                    }

                    if (null != recommendAdapter) {
                        recommendAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onNoWifiFound() {
        // Touches views without null checks, so it relies on initViews having run. It greys out
        // and disables the toggle and hides its icon until onWifiListShown restores them.
        recommendToggle.setEnabled(false);
        recommendWifiText.setText(R.string.btn_select_wifi_no_recommend_wifi);
        recommendWifiText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable_primary));
        recommendIcon.setVisibility(View.GONE);
    }

    @Override
    public void onWifiListShown() {
        recommendToggle.setEnabled(true);
        recommendWifiText.setText(R.string.btn_select_wifi_show_recommend_wifi);
        recommendWifiText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
        recommendIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onModeChanged(int mode) {
        // 1 selects the recommended list and 2 the nearby list.
        switch (mode) {
            case 1:
                expandRecommend();
                break;
            case 2:
                expandNearby();
                break;
            default:
                // The assertion only fires when assertions are enabled; otherwise an unknown mode
                // is ignored.
                assert false : "Error show type";
                break;
        }
    }

    @Override
    public void onWifiConnect(final WifiNetwork network) {
        final Dialog dialog = new Dialog(getContext(), R.style.U9DialogTheme);
        View connectWifiDialog = View.inflate(getContext(), R.layout.dialog_connect_wifi, null);

        TextView tvTitle = (TextView) connectWifiDialog.findViewById(R.id.tv_title);
        final EditText etPassword = (EditText) connectWifiDialog.findViewById(R.id.et_password);
        final CheckBox cbShowPwd = (CheckBox) connectWifiDialog.findViewById(R.id.cb_show_password);
        TextView tvCancel = (TextView) connectWifiDialog.findViewById(R.id.btn_cancel);
        final TextView tvOk = (TextView) connectWifiDialog.findViewById(R.id.btn_ok);

        // The dialog title includes the SSID of the network being joined.
        tvTitle.setText(getString(R.string.title_connect_wifi_dialog, network.getSsid()));

        etPassword.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String passWord = etPassword.getText().toString();
                // Only the OK text colour changes here; the button stays clickable, and its click
                // handler repeats the 8-character check. For example, "abc1234" (7 chars) keeps
                // the grey colour and shows a toast on tap.
                if (passWord.length() >= 8) {
                    tvOk.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
                } else {
                    tvOk.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable));
                }
            }
        });

        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked box means the password is shown, so the hidden flag is its inverse.
                TextViewUtils.setPasswordHidden(etPassword, !isChecked);
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passWord = etPassword.getText().toString();
                if (passWord.length() < 8) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_connect_wifi_dialog_password_too_short);
                } else {
                    if (null != presenter) {
                        presenter.connectWithPassword(network, passWord);
                    }

                    // The keyboard is hidden while the view is still attached, before the dialog
                    // closes.
                    KeyboardUtils.hideSoftInput(v);
                    dialog.cancel();
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dialog.cancel();
            }
        });

        dialog.setContentView(connectWifiDialog);
        // With cancelable off, Back and outside touches do nothing, so only OK and Cancel close
        // the dialog.
        dialog.setCancelable(false);
        // Unsafe networks are ignored by the auto-connect manager while the dialog is up.
        // Dialog.cancel runs the dismiss listener, so both buttons restore the flag.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                WifiAutoConnectManager.getInstance().setIgnoreUnsafe(true);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WifiAutoConnectManager.getInstance().setIgnoreUnsafe(false);
            }
        });

        dialog.show();
    }

    @Override
    public void onWifiForget(WifiNetwork network) {
        ToastUtils.getInstance().showToastRes(R.string.toast_connect_wifi_error_eap);
        // Each forget callback records usage with the value 1.
        UsageStatistic.update(1);
    }

    @Override
    public void onItemChanged(final int index) {
        // The item is removed once from the shared list, and then each adapter is told. The index
        // must be valid for wifiList, otherwise remove throws.
        wifiList.remove(index);
        recommendAdapter.onItemRemoved(index);
        nearbyAdapter.onItemRemoved(index);
    }

    @Override
    public void onWifiDisabled() {
        // A panel that is already shown makes this call a no-op.
        if (openWifiShown) {
            return;
        }
        openWifiShown = true;
        // Cancelling an AnimatorSet fires its onAnimationEnd, which sets the reverse final layout
        // and clears openWifiAnimating, so the flag is set again only after the cancel.
        if (openWifiAnimating && null != wifiListAnimator && wifiListAnimator.isRunning()) {
            wifiListAnimator.cancel();
        }
        openWifiAnimating = true;
        // Before the root is laid out its height is 0, so the value is negative and the groups are
        // sized directly without animation.
        final int shownListHeight = getListHeight();
        if (shownListHeight <= 0) {
            openWifiGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            openWifiGroup.requestLayout();

            wifiListGroup.getLayoutParams().height = 0;
            wifiListGroup.requestLayout();

            openWifiAnimating = false;
        } else {
            AnimViewWrapper wrapper = new AnimViewWrapper(openWifiGroup);
            // A single-value ofInt animator reads its start from the wrapper's current height. For
            // example, on a 1000 px root where 204dp is 408 px, the panel grows to 592 px while
            // the list shrinks to 0.
            ObjectAnimator showOpenAnimator = ObjectAnimator.ofInt(wrapper, "height", shownListHeight);
            showOpenAnimator.setDuration(300);
            showOpenAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            wrapper = new AnimViewWrapper(wifiListGroup);
            ObjectAnimator hideListAnimator = ObjectAnimator.ofInt(wrapper, "height", 0);
            hideListAnimator.setDuration(300);
            hideListAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            openWifiAnimator = new AnimatorSet();
            openWifiAnimator.playTogether(showOpenAnimator, hideListAnimator);
            openWifiAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // After the end, MATCH_PARENT replaces the pixel height so the panel follows
                    // later layout changes.
                    openWifiGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    openWifiGroup.requestLayout();

                    wifiListGroup.getLayoutParams().height = 0;
                    wifiListGroup.requestLayout();

                    openWifiAnimating = false;
                }
            });
            openWifiAnimator.start();
        }
    }

    @Override
    public void onWifiEnabled() {
        if (!openWifiShown) {
            return;
        }
        // Cleared before the cancel below so that this direction wins, even though the cancelled
        // set's end listener runs.
        openWifiShown = false;
        if (openWifiAnimating && null != openWifiAnimator && openWifiAnimator.isRunning()) {
            openWifiAnimator.cancel();
        }
        openWifiAnimating = true;
        final int shownListHeight = getListHeight();
        if (shownListHeight <= 0) {
            wifiListGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            wifiListGroup.requestLayout();

            openWifiGroup.getLayoutParams().height = 0;
            openWifiGroup.requestLayout();

            openWifiAnimating = false;
        } else {
            AnimViewWrapper wrapper = new AnimViewWrapper(wifiListGroup);
            ObjectAnimator showListAnimator = ObjectAnimator.ofInt(wrapper, "height", shownListHeight);
            showListAnimator.setDuration(300);
            showListAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            wrapper = new AnimViewWrapper(openWifiGroup);
            // This animator starts explicitly at shownListHeight, while the show animator beside
            // it starts from the list group's current height.
            ObjectAnimator hideOpenAnimator = ObjectAnimator.ofInt(wrapper, "height", shownListHeight, 0);
            hideOpenAnimator.setDuration(300);
            hideOpenAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            wifiListAnimator = new AnimatorSet();
            wifiListAnimator.playTogether(showListAnimator, hideOpenAnimator);
            wifiListAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // After the end, the list area takes MATCH_PARENT and the panel collapses to
                    // 0, the same layout the no-height branch sets directly.
                    wifiListGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    wifiListGroup.requestLayout();

                    openWifiGroup.getLayoutParams().height = 0;
                    openWifiGroup.requestLayout();

                    openWifiAnimating = false;
                }
            });
            wifiListAnimator.start();
        }
    }

    private void loadWifiList() {
        // Keeps the presenter's list reference itself, so presenter-side changes appear after an
        // adapter notification.
        wifiList = presenter.getWifiList();
    }

    private void initViews() {
        wifiListGroup = findById(R.id.group_wifi_list);
        recommendGroup = findById(R.id.group_recommend_wifi);
        nearbyGroup = findById(R.id.group_nearby_wifi);

        // setOnClick registers this fragment's onClick and returns the view, which is kept so
        // onNoWifiFound and onWifiListShown can enable or disable it.
        recommendToggle = setOnClick(R.id.group_show_recommend_wifi);
        recommendWifiText = findById(R.id.tv_show_recommend_wifi);
        recommendIcon = findById(R.id.iv_show_recommend_wifi);
        setOnClick(R.id.group_disconnect_wifi);

        openWifiGroup = findById(R.id.group_open_wifi);
        // The button inside the open Wi-Fi panel is handled by onClick's cv_open_wifi case.
        setOnClick(R.id.cv_open_wifi);
        openWifiTip = findById(R.id.tv_open_wifi_tip);


        RecyclerView recommendWifiList = findById(R.id.rv_recommend_wifi);
        recommendWifiList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both adapters receive the same list and this fragment as their listener, so item actions
        // come back through onWifiClick and onShowNearbyClick.
        recommendAdapter = new RecommendWifiAdapter(getContext(), wifiList);
        recommendAdapter.setListener(this);
        recommendWifiList.setAdapter(recommendAdapter);

        RecyclerView nearbyWifiList = findById(R.id.rv_nearby_wifi);
        nearbyWifiList.setLayoutManager(new LinearLayoutManager(getContext()));
        nearbyAdapter = new NearbyWifiAdapter(getContext(), wifiList);
        nearbyAdapter.setListener(this);
        nearbyWifiList.setAdapter(nearbyAdapter);

        recommendRefresh = findById(R.id.sr_recommend_wifi);
        recommendRefresh.setColorSchemeColors(ResourceUtils.getColor(getContext(), R.color.color_primary));
        // A pull starts a presenter scan; the spinner keeps running until onScanStateChanged turns
        // it off.
        recommendRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWifi();
            }
        });

        nearbyRefresh = findById(R.id.sr_nearby_wifi);
        nearbyRefresh.setColorSchemeColors(ResourceUtils.getColor(getContext(), R.color.color_primary));
        nearbyRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWifi();
            }
        });
    }

    /**
     * Synchronized with expandNearby so the flag check, cancel and restart happen as one step for
     * each caller.
     */
    private synchronized void expandRecommend() {
        if (recommendExpanded) {
            return;
        }

        recommendExpanded = true;

        // Cancelling the nearby set runs its end listener, which clears listAnimating, so the flag
        // is set to true afterwards.
        if (listAnimating && null != nearbyAnimator && nearbyAnimator.isRunning()) {
            nearbyAnimator.cancel();
        }

        listAnimating = true;

        // getListHeight is called several times here, but after the first positive result it
        // returns the cached value.
        if (getListHeight() <= 0) {
            recommendGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            recommendGroup.requestLayout();

            nearbyGroup.getLayoutParams().height = 0;
            nearbyGroup.requestLayout();

            listAnimating = false;

        } else {
            AnimViewWrapper wrapper = new AnimViewWrapper(recommendGroup);
            ObjectAnimator showRecommendAnimator = ObjectAnimator.ofInt(wrapper, "height", getListHeight());
            showRecommendAnimator.setDuration(300);
            showRecommendAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            wrapper = new AnimViewWrapper(nearbyGroup);
            // The hide animator is given an explicit start of the list height, while the show
            // animator starts from the recommend group's current height.
            ObjectAnimator hideNearbyAnimator = ObjectAnimator.ofInt(wrapper, "height", getListHeight(), 0);
            hideNearbyAnimator.setDuration(300);
            hideNearbyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            recommendAnimator = new AnimatorSet();
            recommendAnimator.playTogether(showRecommendAnimator, hideNearbyAnimator);
            recommendAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Pinning to MATCH_PARENT and 0 after the animation gives the same final
                    // layout as the no-height branch above.
                    recommendGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    recommendGroup.requestLayout();

                    nearbyGroup.getLayoutParams().height = 0;
                    nearbyGroup.requestLayout();

                    listAnimating = false;
                }
            });
            recommendAnimator.start();
        }
    }

    /**
     * Mirror of expandRecommend with the roles swapped: nearby grows to the list height and
     * recommend shrinks to 0.
     */
    private synchronized void expandNearby() {
        if (!recommendExpanded) {
            return;
        }

        recommendExpanded = false;
        // Cancelling the recommend set runs its end listener, which clears listAnimating, so the
        // flag is set to true afterwards.
        if (listAnimating && null != recommendAnimator && recommendAnimator.isRunning()) {
            recommendAnimator.cancel();
        }
        listAnimating = true;
        if (getListHeight() <= 0) {
            nearbyGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            nearbyGroup.requestLayout();

            recommendGroup.getLayoutParams().height = 0;
            recommendGroup.requestLayout();

            listAnimating = false;
        } else {

            AnimViewWrapper wrapper = new AnimViewWrapper(nearbyGroup);
            ObjectAnimator showNearbyAnimator = ObjectAnimator.ofInt(wrapper, "height", getListHeight());
            showNearbyAnimator.setDuration(300);
            showNearbyAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            wrapper = new AnimViewWrapper(recommendGroup);
            // Single-value target, so the recommend group shrinks from whatever height it
            // currently has.
            ObjectAnimator hideRecommendAnimator = ObjectAnimator.ofInt(wrapper, "height", 0);
            hideRecommendAnimator.setDuration(300);
            hideRecommendAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            nearbyAnimator = new AnimatorSet();
            nearbyAnimator.playTogether(showNearbyAnimator, hideRecommendAnimator);
            nearbyAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Final layout after the animation, matching the no-height branch.
                    nearbyGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    nearbyGroup.requestLayout();
                    recommendGroup.getLayoutParams().height = 0;
                    recommendGroup.requestLayout();

                    listAnimating = false;
                }
            });
            nearbyAnimator.start();
        }
    }

    private void refreshWifi() {
        if (null != presenter) {
            // Both swipe layouts share this path, and nothing happens once the presenter has been
            // released.
            presenter.startScan();
        }
    }

    // Space left for a list: root view height minus the fixed 204dp of other content.
    private int getListHeight() {
        // Only a positive value is cached. A not-yet-laid-out root gives a negative result that is
        // recomputed on the next call, and a cached value is kept even if the root is resized
        // later.
        if (listHeight <= 0) {
            listHeight = mRootView.getHeight() - DisplayUtils.dp2px(204);
        }
        return listHeight;
    }
}
