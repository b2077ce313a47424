/*
 * Shows a status card for the current network in one of four states: a connected or connecting
 * Wi-Fi entry, the device's own hotspot, mobile data, or no network. There is also a compact
 * version of the card that fades in as the card shrinks. The presenter decides which state holds
 * and calls back through the view methods. setWifiInfoType switches between the Wi-Fi group and
 * the no-Wi-Fi group and starts or cancels one of two polling tasks, whose usage figures come back
 * through showMobileDataUsage and showSelfApDataUsage. Most view methods post their work to the UI
 * thread and skip views that are not bound yet, so early or late calls change nothing. Clicks go
 * back to the presenter or the hosting activity, and one activity result updates the web login and
 * favorite state.
 */
package com.soldetra.soldetra.ui.wifiinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.ui.WifiStatusController;
import com.soldetra.soldetra.ui.b.poll.TrafficSpeedTask;
import com.soldetra.soldetra.ui.b.poll.TrafficTotalTask;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.webauth.PkuAuthLauncher;
import com.soldetra.soldetra.wifi.WifiNetwork;

import java.text.DecimalFormat;

public class MainInfoFragment extends BaseMainFragment implements WifiInfoView {

    protected final String TAG = "MainInfo";

    /**
     * Set only by create. An instance built any other way, such as through the no-argument
     * constructor, has a null presenter, which is why every use checks it first.
     */
    private WifiInfoPresenter presenter;

    /**
     * At most one of these runs at a time: setWifiInfoType starts the mobile data task for type 1
     * and the hotspot task for type 3, and cancels the other.
     */
    private TrafficTotalTask mobileDataTask;
    private TrafficSpeedTask selfApTask;

    // 0: no network, 1: mobile data, 2: connected Wi-Fi, 3: own hotspot enabled
    private int wifiInfoType = -1;
    /**
     * Two fixed decimal places for the KB, MB and GB figures produced by formatBytes.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private CardView infoCard;
    private ViewGroup wifiInfoGroup, noWifiInfoGroup, simpleInfoGroup;
    private ImageView typeIcon, levelIcon, noWifiIcon, favoriteIcon;
    private TextView nicknameText, ssidText, infoText, statusText, selfApText, dataInfoText, simpleInfoText, ssidSimpleText;
    private Button selfApButton;

    /**
     * Builds the fragment and its presenter together; the presenter's constructor registers it
     * with host and reads the current Wi-Fi entry before any view exists.
     */
    public static MainInfoFragment create(final WifiStatusController host) {
        MainInfoFragment instance = new MainInfoFragment();

        instance.presenter = new WifiInfoPresenter(host, instance);

        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_main_info, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Views must be bound before the first refresh, because refreshInfo goes straight to
        // setWifiInfoType and the show methods, which write to these fields.
        bindViews();

        if (presenter != null) {
            presenter.refreshInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The polling tasks run until cancelled, so they end with the card.
        cancelMobileDataTask();
        cancelSelfApTask();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.group_wifi_info:
                // The detail screen opens only for a completed connection; while merely
                // connecting, a click on the card shows the not-connected toast instead.
                if (getSoldeTraManager().isWifiConnected()) {
                    mainActivity.openWifiDetail();
                } else {
                    ToastUtils.getInstance().showToastRes(R.string.toast_common_error_not_connected);
                }
                break;
            case R.id.group_disconnect_wifi:
                if (presenter != null) {
                    presenter.disconnectWifi();
                }
                break;
            case R.id.btn_with_out_wifi:
                // One button serves two states: it closes the hotspot in state 3 and shows a fixed
                // toast in state 0. In state 1 it is hidden, and any other state ignores the
                // click.
                if (wifiInfoType == 3) {
                    if (presenter != null) {
                        presenter.closeSelfAp();
                    }
                } else if (wifiInfoType == 0) {
                    ToastUtils.getInstance().showToast("敬请期待");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a result other than OK, for any request code,
        // returns here without reaching the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        // A missing Type extra counts as 2. Type 2 opens the returned Url in the
                        // web-auth engine when it is non-empty, and type 1 starts the login
                        // launcher. Both then ask the host to refresh its portal status; any other
                        // type goes straight to the favorite flag.
                        int type = data.getIntExtra("Type", 2);
                        if (type == 2) {
                            String url = data.getStringExtra("Url");
                            if (!TextUtils.isEmpty(url)) {
                                mainActivity.getWebAuthEngine().loadUrl(mainActivity, url);
                            }

                            if (presenter != null) {
                                presenter.notifyHostChanged();
                            }
                        } else if (type == 1) {
                            PkuAuthLauncher.startPkuLogin(mainActivity);

                            if (presenter != null) {
                                presenter.notifyHostChanged();
                            }
                        }

                        // A result without ChangeFavorite reads as false, so the favorite icon is
                        // hidden and the host is told the entry is not a favorite.
                        boolean changeFavorite = data.getBooleanExtra("ChangeFavorite", false);
                        if (changeFavorite) {
                            favoriteIcon.setVisibility(View.VISIBLE);
                        } else {
                            favoriteIcon.setVisibility(View.GONE);
                        }

                        if (presenter != null) {
                            presenter.setFavorite(changeFavorite);
                        }
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Lets the presenter skip all view calls while the fragment is not attached.
     */
    @Override
    public boolean isFragmentAdded() {
        return isAdded();
    }

    @Override
    public void setWifiInfoType(int type) {
        // A repeated call with the same type does nothing, so running tasks are not restarted and
        // the groups keep their texts. Because the field starts at -1, the first call always
        // applies.
        if (wifiInfoType != type) {
            wifiInfoType = type;

            if (type == 2) {
                showWifiInfoGroup();
            } else {
                hideWifiInfoGroup();
            }

            if (type == 1) {
                startMobileDataTask();
            } else {
                cancelMobileDataTask();
            }

            if (type == 3) {
                startSelfApTask();
            } else {
                cancelSelfApTask();
            }

            switch (type) {
                case 0:
                    showNoNetworkInfo();
                    break;
                case 1:
                    showMobileDataInfo();
                    break;
                // Type 2 sets no fixed texts here; showWifiEntry and showStatusText fill the Wi-Fi
                // group.
                case 2:
                    break;
                case 3:
                    showSelfApInfo();
                    break;
                default:
                    // This only fires when assertions are enabled. Otherwise an unknown type still
                    // hides the Wi-Fi group and cancels both tasks.
                    assert false : "Error select wifi info type.";
                    break;
            }
        }
    }

    @Override
    public void showWifiEntry(final WifiNetwork wifiEntry) {
        // runOnUiThread lets the presenter call this from any thread and runs at once when already
        // on the UI thread. Nothing happens once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ssidText != null) {
                        ssidText.setText(wifiEntry.getSsid());
                    }

                    if (ssidSimpleText != null) {
                        // The compact line shows the colon label followed by the SSID.
                        String ssidTip = getString(R.string.label_common_colon) + wifiEntry.getSsid();
                        ssidSimpleText.setText(ssidTip);
                    }

                    if (nicknameText != null) {
                        if (TextUtils.isEmpty(wifiEntry.getRemark())) {
                            nicknameText.setVisibility(View.GONE);
                        } else {
                            nicknameText.setVisibility(View.VISIBLE);
                            nicknameText.setText(wifiEntry.getRemark());
                        }
                    }

                    if (levelIcon != null) {
                        // Security type 0 gets the plain signal icon and any other value gets the
                        // icon with a key. A level outside 1 to 4 leaves the current image
                        // unchanged.
                        if (wifiEntry.getSecurityType() == 0) {
                            setWifiLevelIcon(wifiEntry.getLevel());
                        } else {
                            setWifiLevelKeyIcon(wifiEntry.getLevel());
                        }
                    }

                    if (favoriteIcon != null) {
                        if (wifiEntry.isFavorite()) {
                            favoriteIcon.setVisibility(View.VISIBLE);
                        } else {
                            favoriteIcon.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showStatusText(@StringRes final int res) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The same text goes to the full Wi-Fi group and to the compact line, so both
                    // read alike during the transition.
                    if (infoText != null) {
                        infoText.setText(res);
                    }

                    if (simpleInfoText != null) {
                        simpleInfoText.setText(res);
                    }
                }
            });
        }
    }

    @Override
    public void showConnectFailedIcon() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (levelIcon != null) {
                        levelIcon.setImageResource(R.drawable.icon_wifi_connect_failed);
                    }
                }
            });
        }
    }

    @Override
    public void showWifiConfiguration(final WifiConfiguration config) {
        // A null hotspot configuration leaves both texts unchanged.
        if (config != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The hotspot SSID goes to the no-Wi-Fi group's status line and, after the
                    // colon label, to the compact SSID line.
                    statusText.setText(config.SSID);

                    String ssidTip = getString(R.string.label_common_colon) + config.SSID;
                    ssidSimpleText.setText(ssidTip);
                }
            });
        }
    }

    @Override
    public void showSignalIcon(@DrawableRes final int iconRes) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (typeIcon != null) {
                        typeIcon.setImageResource(iconRes);
                        if (!typeIcon.isShown()) {
                            typeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void hideTypeIcon() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (typeIcon != null && typeIcon.isShown()) {
                        typeIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void enableSelfApButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selfApButton != null) {
                        // Enabling restores full opacity; disableSelfApButton dims the button to
                        // 40% and makes it unclickable.
                        selfApButton.setAlpha(1f);
                        selfApButton.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void disableSelfApButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (selfApButton != null) {
                        selfApButton.setAlpha(0.4f);
                        selfApButton.setEnabled(false);
                    }
                }
            });
        }
    }

    public void startMobileDataTask() {
        // An AsyncTask can be executed only once, so a finished or never-started task is replaced
        // by a new one. A task that is already running is left alone, which keeps repeated calls
        // from stacking pollers.
        if (mobileDataTask == null || mobileDataTask.getStatus() != AsyncTask.Status.RUNNING) {
            mobileDataTask = new TrafficTotalTask(this);
            mobileDataTask.execute();
        }
    }

    @Override
    public void showMobileDataUsage(long totalData) {
        // Negative totals are shown as 0 bytes.
        if (totalData < 0) {
            totalData = 0;
        }
        String showData = formatBytes(totalData);
        if (!TextUtils.isEmpty(showData) && dataInfoText != null) {
            dataInfoText.setText(getString(R.string.label_select_wifi_mobile_data_info, showData));
        }
    }

    public void cancelMobileDataTask() {
        // Only a running task is cancelled with interruption and dropped. A finished task stays
        // referenced until startMobileDataTask replaces it.
        if (mobileDataTask != null && mobileDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            mobileDataTask.cancel(true);
            mobileDataTask = null;
        }
    }

    public void startSelfApTask() {
        if (selfApTask == null || selfApTask.getStatus() != AsyncTask.Status.RUNNING) {
            selfApTask = new TrafficSpeedTask(this);
            selfApTask.execute();
        }
    }

    @Override
    public void showSelfApDataUsage(long totalData) {
        // Same clamping and formatting as showMobileDataUsage, but with the hotspot label.
        if (totalData < 0) {
            totalData = 0;
        }
        String showData = formatBytes(totalData);
        if (!TextUtils.isEmpty(showData) && dataInfoText != null) {
            dataInfoText.setText(getString(R.string.label_select_wifi_self_ap_data_info, showData));
        }
    }

    public void cancelSelfApTask() {
        if (selfApTask != null && selfApTask.getStatus() == AsyncTask.Status.RUNNING) {
            selfApTask.cancel(true);
            selfApTask = null;
        }
    }

    @Override
    public void updateTransition(int current, int total) {

        // This uses integer math, so total must be nonzero. The card height falls linearly from
        // 148 dp at current 0 to 48 dp when current equals total; for 50 of 100 it is 148 - 50 =
        // 98 dp.
        int length = 148 - current * 100 / total;
        infoCard.getLayoutParams().height = DisplayUtils.dp2px(length);
        infoCard.requestLayout();

        float percent = (float) current / (float) total;

        // The compact group is gone only at exactly 0, so it is present from the first step of the
        // transition onward.
        if (current > 0) {
            simpleInfoGroup.setVisibility(View.VISIBLE);
        } else {
            simpleInfoGroup.setVisibility(View.GONE);
        }
        // The compact group fades in while the full groups fade out. At percent 0.5 the compact
        // alpha is about 0.337 and the full groups 1 - 0.667 = 0.333. At 0.75 the full groups
        // reach 0 and the compact one about 0.67, and at 1 the compact one is about 1.0.
        simpleInfoGroup.setAlpha(percent * 4f / 3f - 0.33f);

        wifiInfoGroup.setAlpha(1 - percent * 4f / 3f);

        noWifiInfoGroup.setAlpha(1 - percent * 4f / 3f);
    }

    /**
     * Both the Wi-Fi and no-Wi-Fi groups are bound here because setWifiInfoType toggles between
     * them. The bottom button is kept from setOnClick because its label, visibility and enabled
     * state change with the state.
     */
    private void bindViews() {
        infoCard = findById(R.id.cv_info);

        simpleInfoGroup = findById(R.id.group_info_simple);
        simpleInfoText = findById(R.id.tv_info_simple);
        ssidSimpleText = findById(R.id.tv_ssid_simple);

        wifiInfoGroup = findById(R.id.group_info_with_wifi);
        ssidText = findById(R.id.tv_ssid);
        nicknameText = findById(R.id.tv_nickname);
        infoText = findById(R.id.tv_info);
        typeIcon = findById(R.id.iv_type);
        levelIcon = findById(R.id.iv_level);
        favoriteIcon = findById(R.id.iv_favorite);
        setOnClick(R.id.group_wifi_info);
        setOnClick(R.id.group_disconnect_wifi);

        noWifiInfoGroup = findById(R.id.group_info_without_wifi);
        noWifiIcon = findById(R.id.iv_type_with_out_wifi);
        statusText = findById(R.id.tv_status_without_wifi);
        dataInfoText = findById(R.id.tv_info_without_wifi);
        selfApText = findById(R.id.tv_self_ap);
        selfApButton = setOnClick(R.id.btn_with_out_wifi);
    }

    private void showWifiInfoGroup() {
        // Does nothing while either group is unbound; the visibility checks avoid setting a value
        // that is already in place.
        if (wifiInfoGroup != null && noWifiInfoGroup != null) {
            if (wifiInfoGroup.getVisibility() != View.VISIBLE) {
                wifiInfoGroup.setVisibility(View.VISIBLE);
            }
            if (noWifiInfoGroup.getVisibility() == View.VISIBLE) {
                noWifiInfoGroup.setVisibility(View.GONE);
            }
        }
    }

    private void hideWifiInfoGroup() {
        if (wifiInfoGroup != null && noWifiInfoGroup != null) {
            if (wifiInfoGroup.getVisibility() == View.VISIBLE) {
                wifiInfoGroup.setVisibility(View.GONE);
            }
            if (noWifiInfoGroup.getVisibility() != View.VISIBLE) {
                noWifiInfoGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showSelfApInfo() {
        if (noWifiIcon != null) {
            noWifiIcon.setImageResource(R.drawable.icon_info_self_ap);
        }

        if (dataInfoText != null) {
            if (dataInfoText.getVisibility() != View.VISIBLE) {
                // The text is cleared only when the label was hidden. Switching straight between
                // mobile data and hotspot keeps the previous figure until the new task reports.
                dataInfoText.setText("");
                dataInfoText.setVisibility(View.VISIBLE);
            }
        }

        // In the hotspot state the button is visible and labelled to close the hotspot, which
        // onClick does for type 3.
        if (selfApButton != null) {
            selfApButton.setVisibility(View.VISIBLE);
            selfApButton.setText(R.string.btn_select_wifi_close_self_ap);
        }

        if (selfApText != null) {
            if (selfApText.getVisibility() != View.VISIBLE) {
                selfApText.setVisibility(View.VISIBLE);
            }
        }

        if (simpleInfoText != null) {
            simpleInfoText.setText(R.string.label_select_wifi_self_ap_enable);
        }

        if (ssidSimpleText != null) {
            // The compact SSID line is cleared; showWifiConfiguration fills it again from the
            // hotspot configuration.
            ssidSimpleText.setText(null);
        }
    }

    /**
     * Uses the same no-Wi-Fi group as the hotspot state, with the usage label shown for the mobile
     * data task and the hotspot line hidden.
     */
    private void showMobileDataInfo() {
        if (noWifiIcon != null) {
            noWifiIcon.setImageResource(R.drawable.icon_info_mobie_data);
        }

        if (statusText != null) {
            statusText.setText(R.string.label_select_wifi_using_mobile_data);
        }

        if (dataInfoText != null) {
            if (dataInfoText.getVisibility() != View.VISIBLE) {
                dataInfoText.setText("");
                dataInfoText.setVisibility(View.VISIBLE);
            }
        }

        if (selfApButton != null) {
            // The button is hidden in this state, but its label is still reset so it does not keep
            // the close-hotspot text.
            selfApButton.setVisibility(View.GONE);
            selfApButton.setText(R.string.btn_select_wifi_smart_connect);
        }

        if (selfApText != null) {
            if (selfApText.getVisibility() == View.VISIBLE) {
                selfApText.setVisibility(View.GONE);
            }
        }

        if (simpleInfoText != null) {
            simpleInfoText.setText(R.string.label_select_wifi_using_mobile_data);
        }

        if (ssidSimpleText != null) {
            ssidSimpleText.setText(null);
        }
    }

    private void showNoNetworkInfo() {
        if (noWifiIcon != null) {
            noWifiIcon.setImageResource(R.drawable.icon_info_no_network);
        }

        if (statusText != null) {
            statusText.setText(R.string.label_select_wifi_no_network);
        }

        if (dataInfoText != null) {
            // Unlike the mobile data and hotspot states, the usage label is hidden, since state 0
            // cancels both polling tasks.
            if (dataInfoText.getVisibility() != View.GONE) {
                dataInfoText.setVisibility(View.GONE);
            }
        }

        if (selfApButton != null) {
            selfApButton.setVisibility(View.GONE);
            selfApButton.setText(R.string.btn_select_wifi_smart_connect);
        }

        if (selfApText != null) {
            if (selfApText.getVisibility() == View.VISIBLE) {
                selfApText.setVisibility(View.GONE);
            }
        }

        if (simpleInfoText != null) {
            simpleInfoText.setText(R.string.label_select_wifi_no_network);
        }

        if (ssidSimpleText != null) {
            ssidSimpleText.setText(null);
        }
    }

    private void setWifiLevelIcon(int level) {
        switch (level) {
            case 1:
                levelIcon.setImageResource(R.drawable.icon_wifi_1_large);
                break;
            case 2:
                levelIcon.setImageResource(R.drawable.icon_wifi_2_large);
                break;
            case 3:
                levelIcon.setImageResource(R.drawable.icon_wifi_3_large);
                break;
            case 4:
                levelIcon.setImageResource(R.drawable.icon_wifi_4_large);
                break;
            default:
                break;
        }
    }

    private void setWifiLevelKeyIcon(int level) {
        switch (level) {
            case 1:
                levelIcon.setImageResource(R.drawable.icon_wifi_1_key_large);
                break;
            case 2:
                levelIcon.setImageResource(R.drawable.icon_wifi_2_key_large);
                break;
            case 3:
                levelIcon.setImageResource(R.drawable.icon_wifi_3_key_large);
                break;
            case 4:
                levelIcon.setImageResource(R.drawable.icon_wifi_4_key_large);
                break;
            default:
                break;
        }
    }

    /**
     * The thresholds are strict, so a value equal to a power of 1024 stays in the smaller unit.
     * 1024 shows as 1024 bytes and 1048576 as 1024.00KB, while 1536 shows as 1.50KB.
     */
    private String formatBytes(long bytes) {
        // 1 << 30 fits in an int and is widened to long for the comparison, so counts above the
        // int range still compare correctly.
        if (bytes > (1 << 30)) { // GB
            double value = (double) bytes / (1 << 30);
            return decimalFormat.format(value) + getString(R.string.label_common_unit_gb);
        } else if (bytes > (1 << 20)) { // MB
            double value = (double) bytes / (1 << 20);
            return decimalFormat.format(value) + getString(R.string.label_common_unit_mb);
        } else if (bytes > (1 << 10)) { // KB
            double value = (double) bytes / (1 << 10);
            return decimalFormat.format(value) + getString(R.string.label_common_unit_kb);
        } else { // B
            long value = bytes;
            return value + getString(R.string.label_common_unit_b);
        }
    }
}
