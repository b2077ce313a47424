package com.soldetra.soldetra.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseFragment;

/**
 * First page of the quick share: the hotspot the receiving phone joins. The values may arrive
 * before the view exists, so they are kept and shown once it does.
 */
public class InfoFragment extends BaseFragment {

    private String ssid;
    private String password;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_quick_share_info, container, false);
        setOnClick(R.id.btn_next);
        showWifiInfo();
        return mRootView;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_next) {
            ((ActivityQuickShareApk) getActivity()).showShareFragment();
        }
    }

    /**
     * @param password null for an open hotspot.
     */
    public void setWifiInfo(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        showWifiInfo();
    }

    private void showWifiInfo() {
        if (mRootView == null) {
            return;
        }
        TextView ssidView = findById(R.id.tv_ssid);
        TextView passwordView = findById(R.id.tv_password);
        ssidView.setText(ssid);
        if (TextUtils.isEmpty(password)) {
            passwordView.setText(R.string.label_quick_share_apk_no_password);
        } else {
            passwordView.setText(password);
        }
    }
}
