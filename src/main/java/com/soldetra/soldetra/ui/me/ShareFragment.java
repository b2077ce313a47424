package com.soldetra.soldetra.ui.me;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;

/**
 * Second page of the quick share: the download address of the app, as text and as a QR code.
 * The address may arrive before the view exists, so it is kept and shown once it does.
 */
public class ShareFragment extends BaseFragment {

    private String shareUrl;

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_quick_share_url, container, false);
        showInfo();
        return mRootView;
    }

    public void setInfo(String shareUrl) {
        this.shareUrl = shareUrl;
        showInfo();
    }

    private void showInfo() {
        if (mRootView == null || shareUrl == null) {
            return;
        }
        TextView urlView = findById(R.id.tv_url);
        ImageView qrView = findById(R.id.iv_qr_code);
        urlView.setText(shareUrl);
        qrView.setImageBitmap(BitmapUtils.createQrCode(shareUrl, DisplayUtils.dp2px(200)));
    }
}
