/*
 * Drives a Wi-Fi connection screen from two integer codes pushed in through UseWifiView.
 * setViewType picks which cards are visible and sizes a bottom spacer. setWebState moves three
 * progress steps and the current-state card, then one show*State helper picks the buttons to show.
 * A WifiConnectPresenter built in create with this fragment takes most click actions, and
 * onViewCreated asks it to refresh once bindViews has filled the view fields. mViewType and
 * webState remember the last codes so repeats are skipped, and both go back to -1 whenever the
 * views are re-inflated; LAN mode is a per-SSID mark in LanPreferences mirrored by lanModeEnabled.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.ui.widget.progress.ProgressCheckNetworkView;
import com.soldetra.soldetra.ui.widget.progress.ProgressConnectWifiView;
import com.soldetra.soldetra.ui.widget.progress.ProgressStatusViewV4;
import com.soldetra.soldetra.ui.widget.progress.ProgressWebLoginView;
import com.soldetra.soldetra.wifi.WifiNetwork;
import com.soldetra.soldetra.webauth.WifiPortalConfig;
import com.soldetra.soldetra.wifi.preferences.LanPreferences;

public class UseWifiFragment extends BaseMainFragment implements UseWifiView {

    protected final String TAG = "UseWifiV4";

    /**
     * Set only in create, and every use below checks it for null, so a fragment built without
     * create forwards no presenter actions.
     */
    private WifiConnectPresenter presenter;
    /**
     * Guards setWebState: it becomes true at the first onCreateView and is never cleared, so state
     * updates that arrive before any inflation are dropped.
     */
    private boolean viewCreated = false;

    public static UseWifiFragment create(WifiStatusController wifiStatusController) {
        UseWifiFragment fragment = new UseWifiFragment();
        // The presenter receives this fragment as its view, so it can call back into the
        // UseWifiView methods implemented here.
        fragment.presenter = new WifiConnectPresenter(wifiStatusController, fragment);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_use_wifi_v4, container, false);
        // bindViews has to run before viewCreated is set, because setWebState takes that flag to
        // mean every step field is filled.
        bindViews();
        viewCreated = true;
        // Fresh views have no layout or step states yet, so the next codes must apply again.
        mViewType = -1;
        webState = -1;
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(presenter != null){
            // Runs after onCreateView, so whatever refreshStatus triggers can already use the
            // bound views.
            presenter.refreshStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isFragmentAdded() {
        // Lets callers that hold only the UseWifiView interface check whether the fragment is
        // attached.
        return isAdded();
    }


    /**
     * Scroll view and spacer work as a pair: layouts 30 and 31 grow the spacer so the content can
     * scroll further up, and the other layouts set it to 0.
     */
    private ScrollView bottomScrollView;
    private Space bottomSpace;
    private View connectProgressGroup;
    private View currentStateCard;
    private View pkuManagerCard;
    private View smartSelectWifiCard;
    private View networkGoodCard;
    private View openSelfApCard;
    private View selfApDetailsCard;

    private ProgressConnectWifiView connectWifiProgress;
    private ProgressWebLoginView webLoginProgress;
    private TextView webLoginText;
    private View webLoginLine;
    private ProgressCheckNetworkView checkNetworkProgress;
    private TextView checkNetworkText;
    private View checkNetworkLine;
    private ProgressStatusViewV4 currentStateProgress;
    private TextView currentStateText;
    private Button networkManageButton;
    private Button checkNetworkButton;
    private Button showWebViewButton;
    private Button webLogoutButton;
    private Button favoriteButton;
    private Button manualWebLoginButton;
    private ImageView pkuLogInOutIcon;
    private TextView pkuLogInOutText;
    private TextView manualLoginTip;
    private Button lanModeButton;
    private TextView lanModeTip;

    /**
     * -1 matches no case, so the first setViewType call for each inflated view always lays out.
     */
    private int mViewType = -1;

    /**
     * Last code handled by setWebState. Its range (below 10, the 10s, the 20s) tells setWebState
     * which later steps to reset when the state moves back; -1 counts as below 10.
     */
    private int webState = -1;

    @Override
    public void setViewType(int status) {
        // A repeated code returns at once. An unknown code is still stored and lays nothing out,
        // so a later repeat of it is also ignored.
        if (mViewType == status) return;

        mViewType = status;
        switch (status) {
            case 0:
                layoutStateZero();
                break;
            case 10:
                layoutStateTen();
                break;
            case 20:
                layoutStateTwenty();
                break;
            case 30:
                layoutStateThirty();
                break;
            case 31:
                layoutStateThirtyOne();
                break;
            default:
                break;
        }
    }

    @Override
    public void setWebState(int status, @StringRes int textID) {
        // Before the first inflation the step fields are still null, so the whole call is ignored,
        // text included.
        if(!viewCreated) return;

        // The text changes on every call, even when the status repeats and everything below is
        // skipped.
        currentStateText.setText(textID);
        if(webState != status) {
            // Reset or highlight the progress steps depending on the previous state
            switch (status) {
                case 0:
                case 1:
                case 2:
                    // Example: going from 22 back to 1 resets both the check-network and web-login
                    // steps to status 0 with disabled colours; going from 12 to 1 resets only the
                    // web-login step.
                    if (webState >= 20) {
                        checkNetworkProgress.setStatus(0);
                        checkNetworkText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable_primary));
                        checkNetworkLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary_disable));
                    }
                    if (webState >= 10) {
                        webLoginProgress.setStatus(0);
                        webLoginText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable_primary));
                        webLoginLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary_disable));
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Every code from 10 to 15 marks the web-login label and line active before
                    // looking at where the state came from.
                    webLoginText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
                    webLoginLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                    // Coming back from a 20s code resets only the check-network step, and the
                    // break skips the block below, so the connect step keeps its status.
                    if (webState >= 20) {
                        checkNetworkProgress.setStatus(0);
                        checkNetworkText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_disable_primary));
                        checkNetworkLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary_disable));
                        break;
                    }
                    // Arriving from below 10, including -1 after re-inflation, puts the connect
                    // step at status 2. A jump straight to 13 therefore still shows it as case 1
                    // would leave it.
                    if (webState < 10) {
                        connectWifiProgress.setStatus(2);
                        webLoginText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
                        webLoginLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                    }
                    break;
                case 20:
                case 21:
                case 22:
                    // On a 20s code coming from below 10, the connect step and web-login colours
                    // are also set; from 10 or higher they are left as they were.
                    checkNetworkProgress.setStatus(2);
                    checkNetworkText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
                    checkNetworkLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                    if (webState < 10) {
                        connectWifiProgress.setStatus(2);
                        webLoginText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_primary));
                        webLoginLine.setBackgroundColor(ResourceUtils.getColor(getContext(), R.color.color_primary));
                    }
                    break;
                // Code 23 and unknown codes land here, so no step is reset or highlighted.
                default:
                    break;
            }

            // Stored before the second switch. An unknown code is recorded too, although it
            // changes nothing but the text.
            webState = status;
            switch (status) {
                // Each case sets the step icons for the new code, then calls one helper that sets
                // the current-state icon and text colour and which buttons are visible.
                case 0:
                    connectWifiProgress.setStatus(1);
                    showConnectingState();
                    break;

                case 1:
                    connectWifiProgress.setStatus(2);
                    showConnectingState();
                    break;

                case 2:
                    connectWifiProgress.setStatus(3);
                    showConnectedState();
                    break;


                case 10:
                    connectWifiProgress.setStatus(2);
                    webLoginProgress.setStatus(1);
                    showConnectingState();
                    break;

                case 11:
                    webLoginProgress.setStatus(3);
                    showWebLoginState();
                    break;

                case 12:
                    webLoginProgress.setStatus(1);
                    showConnectingState();
                    break;

                case 13:
                    webLoginProgress.setStatus(3);
                    showWebLoginState();
                    break;

                case 14:
                    webLoginProgress.setStatus(2);
                    showConnectingState();
                    break;

                case 15:
                    webLoginProgress.setStatus(3);
                    // 15 is the only code that leads to the LAN-mode state, yet the LAN-mode
                    // button itself appears only through setLanModeVisible.
                    showLanModeState();
                    break;

                case 20:
                    webLoginProgress.setStatus(2);
                    checkNetworkProgress.setStatus(2);
                    showCheckingState();
                    break;

                case 21:
                    webLoginProgress.setStatus(2);
                    checkNetworkProgress.setStatus(2);
                    showCheckFailedState();
                    break;

                case 22:
                    webLoginProgress.setStatus(2);
                    checkNetworkProgress.setStatus(2);
                    showNetworkGoodState();
                    break;

                case 23:
                    // The idle state changes no button visibility, so the buttons of the previous
                    // state stay as they were.
                    showIdleState();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    @Deprecated
    public void setLegacyFlag(boolean legacy) {

    }

    @Override
    public void showPkuDisconnect() {
        if (pkuLogInOutIcon != null) {
            pkuLogInOutIcon.setImageResource(R.drawable.icon_disconnect_gateway);
        }
        if (pkuLogInOutText != null) {
            pkuLogInOutText.setText(R.string.btn_use_wifi_pku_manager_disconnect);
        }
    }

    @Override
    public void updateFavoriteButton(final WifiNetwork wifiNetwork) {
        // With no activity attached the update is dropped; otherwise it is posted to the UI
        // thread, so callers need not be on it.
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null network is shown the same as a non-favourite one, offering the
                    // set-favourite action.
                    if(wifiNetwork != null && wifiNetwork.isFavorite()){
                        favoriteButton.setText(R.string.btn_use_wifi_unset_favorite);
                        favoriteButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_dark));
                        // Clearing all four drawables removes the icon that the other branch adds
                        // at the end.
                        favoriteButton.setCompoundDrawables(null, null, null, null);
                    }else {
                        favoriteButton.setText(R.string.btn_use_wifi_set_favorite);
                        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.icon_favorite);
                        if(drawable != null){
                            // setCompoundDrawables draws with the drawable's own bounds, so they
                            // are fixed to a 16 by 16 square from dp2px first.
                            drawable.setBounds(0, 0, DisplayUtils.dp2px(16), DisplayUtils.dp2px(16));
                            favoriteButton.setCompoundDrawables(null,null, drawable, null);
                        }
                        favoriteButton.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_main_accent));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each id handled here is one registered through setOnClick in bindViews.
        switch (v.getId()){
            case R.id.btn_network_manage:
                if (mainActivity != null) {
                    String ssid = mainActivity.getSoldeTraManager().getCurrentSsid();
                    // Networks that WifiPortalConfig recognises go through the presenter's connect
                    // flow. Any other SSID opens the web auth page and calls authIfNeeded with
                    // true and that SSID.
                    if(WifiPortalConfig.isPkuWifi(mainActivity, ssid)){
                        if(presenter != null){
                            presenter.onConnectClicked();
                        }
                    }else {
                        mainActivity.getWebAuthEngine().showWebPage();
                        mainActivity.getWebAuthEngine().authIfNeeded(
                                mainActivity, true, ssid);
                    }
                }
                break;
            case R.id.btn_check_network:
                if(presenter != null){
                    presenter.retryConnection();
                }
                break;

            case R.id.btn_set_favorite:
                if(presenter != null){
                    presenter.toggleFavorite();
                }
                break;
            case R.id.btn_show_web_view:
            // Both buttons start the same presenter connect action that the manage button uses for
            // a recognised network.
            case R.id.btn_manual_web_login:
                if(presenter != null){
                    presenter.onConnectClicked();
                }
                break;


            case R.id.btn_web_logout:
                if(presenter != null){
                    presenter.onDisconnectClicked();
                }
                break;

            case R.id.group_test_network_speed:
                if(presenter != null){
                    presenter.openSpeedPage(getContext());
                }
                break;

            case R.id.group_share_wifi:
                if(presenter != null){
                    presenter.openGuestWifi(getContext());
                }
                break;

                // 智能选择 WiFi 暂未开放
            case R.id.cv_smart_select_wifi:
                ToastUtils.getInstance().showToast("敬请期待");
                break;

            case R.id.group_pku_log_in_out:
                if(presenter != null){
                    presenter.requestGatewayLogout();
                }
                break;

            case R.id.btn_pku_details:
                if(presenter != null){
                    presenter.showPkuDetails();
                }
                break;


            case R.id.cv_open_self_ap:
            case R.id.cv_self_ap_details:
                mainActivity.startSelfAp();
            break;

            case R.id.group_disconnect_all:
                if(presenter != null){
                    presenter.requestGatewayLogoutThird();
                }
                break;


            case R.id.btn_lan_mode:
                // lanModeEnabled decides which way the toggle goes, so it must match the stored
                // mark; showLanModeState reloads it for the current SSID.
                if(lanModeEnabled){
                    disableLanMode();
                }else {
                    enableLanMode();
                }
                break;

        }
    }

    @Override
    public void setLanModeVisible() {
        // The only place the LAN-mode button and tip become visible. Every show*State helper
        // except showLanModeState and showIdleState hides them again.
        showViews(lanModeButton, lanModeTip);
    }

    /**
     * Mirrors whether the current SSID has a LAN mark. The two methods below toggle it, and
     * showLanModeState refreshes it from LanPreferences.
     */
    private boolean lanModeEnabled = false;
    private void enableLanMode(){
        lanModeEnabled = true;
        lanModeButton.setText(R.string.btn_use_wifi_disable_lan_mode);
        // The mark is keyed by the SSID at click time, so each network keeps its own LAN setting.
        LanPreferences.getInstance().saveLanMark(getContext(), getSoldeTraManager().getCurrentSsid());
        // With LAN mode on, the manual login tip and the network manage and check buttons are
        // hidden; disableLanMode shows the same three again.
        hideViews(networkManageButton, checkNetworkButton, manualLoginTip);
        lanModeTip.setText(R.string.label_use_wifi_lan_mode_stop_tip);
    }

    private void disableLanMode(){
        lanModeEnabled = false;
        lanModeButton.setText(R.string.btn_use_wifi_enable_lan_mode);
        LanPreferences.getInstance().remove(getContext(), getSoldeTraManager().getCurrentSsid());
        showViews(networkManageButton, checkNetworkButton, manualLoginTip);
        lanModeTip.setText(R.string.label_use_wifi_lan_mode_start_tip);
    }


    private void layoutStateTen() {
        showViews(selfApDetailsCard);
        hideViews(smartSelectWifiCard);
        hideViews(connectProgressGroup, currentStateCard, pkuManagerCard, openSelfApCard, networkGoodCard);

        // 隐藏底部占位符
        bottomSpace.getLayoutParams().height = 0;
        // Changing the layout params alone does nothing until a new layout pass is requested.
        bottomSpace.requestLayout();
    }

    private void layoutStateZero() {
        showViews(openSelfApCard);
        hideViews(smartSelectWifiCard, selfApDetailsCard);
        hideViews(connectProgressGroup, currentStateCard, pkuManagerCard, networkGoodCard);

        bottomSpace.getLayoutParams().height = 0;
        bottomSpace.requestLayout();
    }

    private void layoutStateTwenty() {
        showViews(connectProgressGroup, currentStateCard);
        hideViews(pkuManagerCard, openSelfApCard, smartSelectWifiCard, networkGoodCard, selfApDetailsCard);

        bottomSpace.getLayoutParams().height = 0;
        bottomSpace.requestLayout();
    }

    private void layoutStateThirty() {
        showViews(currentStateCard, connectProgressGroup, networkGoodCard);
        hideViews(pkuManagerCard, smartSelectWifiCard, openSelfApCard, selfApDetailsCard);

        // The spacer is sized from the scroll view's current height. Example: if the scroll view
        // is 1500 px and dp2px(106) returns 318, the spacer becomes 1182 px.
        bottomSpace.getLayoutParams().height = bottomScrollView.getHeight() - DisplayUtils.dp2px(106);
        bottomSpace.requestLayout();

        // The scroll is posted one second later, after the layout pass requested for the new
        // spacer size, and moves by dp2px(400).
        bottomScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomScrollView.smoothScrollBy(0, DisplayUtils.dp2px(400));
            }
        }, 1000);
    }

    private void layoutStateThirtyOne() {
        showViews(currentStateCard, connectProgressGroup, pkuManagerCard, networkGoodCard);
        hideViews(smartSelectWifiCard, openSelfApCard, selfApDetailsCard);

        // Same steps as layout 30, except that dp2px(268) is subtracted instead of dp2px(106) and
        // the pkuManagerCard is shown as well.
        bottomSpace.getLayoutParams().height = bottomScrollView.getHeight() - DisplayUtils.dp2px(268);
        bottomSpace.requestLayout();

        bottomScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomScrollView.smoothScrollBy(0, DisplayUtils.dp2px(400));
            }
        }, 1000);
    }

    private void showConnectingState() {
        currentStateProgress.setStatus(1);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_gray));
        hideViews(manualWebLoginButton, networkManageButton, checkNetworkButton, showWebViewButton, webLogoutButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    /**
     * Hides the same views as showConnectingState; only the current-state icon status differs, 3
     * instead of 1.
     */
    private void showConnectedState() {
        currentStateProgress.setStatus(3);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_gray));
        hideViews(manualWebLoginButton, networkManageButton, checkNetworkButton, showWebViewButton, webLogoutButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    private void showWebLoginState(){
        currentStateProgress.setStatus(3);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_gray));
        showViews(manualWebLoginButton);
        // Also hides networkGoodCard, which the 20s states and layouts 30 and 31 show again.
        hideViews(networkGoodCard, networkManageButton, checkNetworkButton, showWebViewButton, webLogoutButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    private void showLanModeState() {
        currentStateProgress.setStatus(3);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_gray));
        // Brings back the manual login controls, then syncs lanModeEnabled and the button label
        // from the stored mark for the current SSID.
        showViews(networkManageButton, checkNetworkButton, manualLoginTip);
        hideViews(manualWebLoginButton, showWebViewButton, webLogoutButton);

        lanModeEnabled = LanPreferences.getInstance().contains(getContext(), getSoldeTraManager().getCurrentSsid());
        lanModeButton.setText(lanModeEnabled ? R.string.btn_use_wifi_disable_lan_mode : R.string.btn_use_wifi_enable_lan_mode);
    }

    private void showCheckingState(){
        currentStateProgress.setStatus(2);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_primary));
        showViews(networkGoodCard);
        hideViews(manualWebLoginButton, networkManageButton, checkNetworkButton, showWebViewButton, webLogoutButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    /**
     * The three 20s helpers share icon status 2 and the primary text colour. They differ only in
     * showing neither showWebViewButton nor webLogoutButton, the web view button alone, or both.
     */
    private void showCheckFailedState() {
        currentStateProgress.setStatus(2);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_primary));
        showViews(networkGoodCard, showWebViewButton);
        hideViews(manualWebLoginButton, networkManageButton, checkNetworkButton, webLogoutButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    private void showNetworkGoodState() {
        currentStateProgress.setStatus(2);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_primary));
        showViews(networkGoodCard, showWebViewButton, webLogoutButton);
        hideViews(manualWebLoginButton, networkManageButton, checkNetworkButton, manualLoginTip, lanModeButton, lanModeTip);
    }

    private void showIdleState() {
        currentStateProgress.setStatus(3);
        currentStateText.setTextColor(ResourceUtils.getColor(getContext(), R.color.text_second_gray));
    }


    /**
     * Runs once per inflation and assigns every field that the layout and state methods use, so
     * none of those methods may run before it.
     */
    private void bindViews() {
        bottomScrollView = findById(R.id.sv_bottom);
        bottomScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        bottomScrollView.setVerticalScrollBarEnabled(false);
        bottomSpace = findById(R.id.space_bottom);
        connectProgressGroup = findById(R.id.group_connect_progress);
        currentStateCard = findById(R.id.cv_current_state);
        pkuManagerCard = findById(R.id.cv_pku_manager);
        smartSelectWifiCard = findById(R.id.cv_smart_select_wifi);
        networkGoodCard = findById(R.id.cv_network_good);
        openSelfApCard = setOnClick(R.id.cv_open_self_ap);
        selfApDetailsCard = setOnClick(R.id.cv_self_ap_details);

        connectWifiProgress = findById(R.id.iv_connect_wifi);
        webLoginProgress = findById(R.id.iv_web_login);
        webLoginText = findById(R.id.tv_web_login);
        webLoginLine = findById(R.id.line_web_login);
        checkNetworkProgress = findById(R.id.iv_check_network);
        checkNetworkText = findById(R.id.tv_check_network);
        checkNetworkLine = findById(R.id.line_check_network);

        currentStateProgress = findById(R.id.iv_current_state);
        currentStateText = findById(R.id.tv_current_state);

        networkManageButton = setOnClick(R.id.btn_network_manage);
        checkNetworkButton = setOnClick(R.id.btn_check_network);
        favoriteButton = setOnClick(R.id.btn_set_favorite);
        showWebViewButton = setOnClick(R.id.btn_show_web_view);
        webLogoutButton = setOnClick(R.id.btn_web_logout);
        manualWebLoginButton = setOnClick(R.id.btn_manual_web_login);
        setOnClick(R.id.group_test_network_speed);
        setOnClick(R.id.group_share_wifi);
        setOnClick(R.id.cv_smart_select_wifi);
        pkuLogInOutIcon = findById(R.id.iv_pku_log_in_out);
        pkuLogInOutText = findById(R.id.tv_pku_log_in_out);
        setOnClick(R.id.group_disconnect_all);
        setOnClick(R.id.group_pku_log_in_out);
        setOnClick(R.id.btn_pku_details);
        // The manage button starts with the manual web login label, and nothing else in this class
        // changes that label.
        networkManageButton.setText(R.string.btn_use_wifi_manual_web_login);
        manualLoginTip = findById(R.id.tv_manual_web_login_tip);
        lanModeButton = setOnClick(R.id.btn_lan_mode);
        lanModeTip = findById(R.id.tv_lan_mode_tip);
    }


    /**
     * Null views are skipped, and setVisibility is called only when the visibility actually
     * changes.
     */
    private void showViews(View... views){
        for(View v : views){
            if(v != null && v.getVisibility() != View.VISIBLE){
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so hidden cards and buttons take no space in the layout.
     */
    private void hideViews(View... views){
        for(View v : views){
            if(v != null && v.getVisibility() != View.GONE){
                v.setVisibility(View.GONE);
            }
        }
    }

}
