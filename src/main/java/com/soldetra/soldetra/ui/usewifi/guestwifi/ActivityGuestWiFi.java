package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.soldetra.release.R;
import com.soldetra.soldetra.connect.WifiAutoConnectManager;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.util.AnchorStatistic;

/**
 * Hosts the guest Wi-Fi screen: one GuestWifiFragment driven by GuestWifiScreenPresenter, which reads
 * from GuestWifiConfig.
 */
public class ActivityGuestWiFi extends MyBaseFragmentActivity {

    public long startTime=0;
    public static void launch(Context activity){
        activity.startActivity(new Intent(activity, ActivityGuestWiFi.class));
    }

    private GuestWifiConfig config;
    private GuestWifiScreenPresenter presenter;

    private FrameLayout fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on ignore-unsafe in the auto-connect manager for this screen's lifetime; onDestroy
        // turns it off again.
        startIgnoringUnsafe();
        setContentView(R.layout.activity_guest_wifi);
        // The presenter must exist before initViews, since showGuestFragment hands the new fragment
        // to it.
        initPresenter();
        initViews();
    }

    @Override
    protected void onResume() {
        // Reset on every resume so onPause reports only this visible stretch, in milliseconds.
        startTime=System.currentTimeMillis();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnchorStatistic.getInstance().record(102,System.currentTimeMillis()-startTime);
    }

    @Override
    protected void onDestroy() {
        if (presenter != null) {
            // Guests are cleared here too, covering exits that never pass through onBackPressed.
            presenter.clearGuests(false);
        }
        stopIgnoringUnsafe();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (presenter != null) {
            // While the presenter is running, back steps inside it instead of leaving the screen.
            if (presenter.isRunning()) {
                presenter.goBack();
            } else {
                presenter.clearGuests(false);
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void initPresenter() {
        config = new GuestWifiConfig(getSoldeTraManager());
        presenter = new GuestWifiScreenPresenter();
        presenter.setConfig(config);
    }

    private void initViews() {
        setOnClick(R.id.btn_back);
        fragmentContainer = findById(R.id.fragment_container);
        showGuestFragment();
    }

    private void showGuestFragment() {
        GuestWifiFragment fragment = new GuestWifiFragment();
        // The presenter gets its view before the fragment is committed. Replacing drops a
        // fragment the fragment manager restored after a recreation, which has no presenter.
        presenter.setView(fragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(fragmentContainer.getId(), fragment);
        fragmentTransaction.commit();
    }

    /**
     * Only flips the ignore-unsafe flag.
     */
    private void startIgnoringUnsafe() {
        WifiAutoConnectManager.getInstance().setIgnoreUnsafe(true);
    }

    private void stopIgnoringUnsafe() {
        WifiAutoConnectManager.getInstance().setIgnoreUnsafe(false);
    }
}
