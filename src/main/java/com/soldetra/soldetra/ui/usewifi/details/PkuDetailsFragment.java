/*
 * Shows account details and the list of active connections, passing user actions to a
 * PkuDetailsPresenter and receiving connection lists through PkuDetailsView. showDetails may run
 * before the views exist, so the range, rest time, balance and count texts are kept in fields and
 * written again by initViews when the view is created. Connection data lives in a list shared with
 * ConnectionAdapter, and showConnections replaces its contents in place before notifying the
 * adapter. mRunning tracks the resumed state so presenter results arriving while paused are
 * dropped; a refresh is requested on resume and on swipe.
 */
package com.soldetra.soldetra.ui.usewifi.details;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 北大账号的详细信息
 */

public class PkuDetailsFragment extends BaseFragment implements ConnectionAdapter.DisconnectListener, PkuDetailsView {

    private ConnectionAdapter connectionAdapter;
    private PkuDetailsPresenter presenter;
    /**
     * Passed by reference to ConnectionAdapter, so it is cleared and refilled rather than
     * reassigned.
     */
    private List<U9AuthForPku> connections = new ArrayList<>();

    private TextView rangeView, restTimeView, balanceView, connectionCountView;
    private String rangeText, restTimeText, balanceText, connectionCountText;
    private boolean shown;
    private SwipeRefreshLayout refreshLayout;
    private MainActivity activity;
    /**
     * True between onResume and onPause; isRunning exposes it to the presenter.
     */
    private boolean mRunning;

    /**
     * The activity is kept in a field rather than in the arguments bundle, which stays empty.
     */
    public static PkuDetailsFragment newInstance(MainActivity activity) {

        Bundle args = new Bundle();

        PkuDetailsFragment fragment = new PkuDetailsFragment();
        fragment.activity = activity;
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_pku_details, container, false);

        initViews();

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before refreshing so a result that arrives quickly passes the presenter's isRunning
        // check.
        mRunning = true;
        if (null != presenter) {
            presenter.refreshConnections();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mRunning = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        shown = false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                dismiss();
                break;
            case R.id.btn_disconnect_all:
                if (null != presenter) {
                    presenter.disconnectAll();
                }
                break;
            default:
                break;
        }
    }

    public void setPresenter(PkuDetailsPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * 展示这个界面，替换该容器下的其他 Fragment。
     */
    public void showDetails(FragmentManager manager, int container, String range, String restTime, String balance) {
        // Replaces whatever is in the container and records the transaction on the back stack
        // under TAG, so Back returns to the previous fragment.
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.addToBackStack(TAG);
        ft.replace(container, this);
        ft.commit();
        shown = true;

        rangeText = range;
        restTimeText = restTime;
        balanceText = balance;

        // The view fields are null before onCreateView; in that case initViews applies the stored
        // texts later.
        if (rangeView != null) {
            rangeView.setText(rangeText);
        }
        if (restTimeView != null) {
            restTimeView.setText(restTimeText);
        }
        if (balanceView != null) {
            balanceView.setText(balanceText);
        }

    }

    /**
     * Removes the fragment only while it is attached and visible, but tells the presenter whenever
     * one is set, whichever way that check goes.
     */
    public void dismiss() {
        if (!isDetached() && isVisible()) {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                FragmentTransaction ft = manager.beginTransaction();
                ft.remove(this);
                ft.commit();
            }
        }
        if (presenter != null) {
            presenter.dismissDetails();
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void showConnections(U9AuthForPku[] connections) {
        // A null array is ignored, leaving the previous list and the refresh indicator unchanged.
        if (connections == null) {
            return;
        }

        // Kept in a field so initViews can restore the count when the view is recreated.
        connectionCountText = getString(R.string.label_pku_details_connection_count, connections.length);
        if (null != connectionCountView) {
            connectionCountView.setText(connectionCountText);
        }

        this.connections.clear();
        this.connections.addAll(Arrays.asList(connections));
        if (connectionAdapter != null) {
            connectionAdapter.notifyDataSetChanged();
        }
        // Stops the swipe spinner once a list arrives.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDisconnect(String ip) {
        if (presenter != null) {
            presenter.disconnect(ip);
        }
    }

    private void initViews() {
        setOnClick(R.id.btn_back);

        rangeView = findById(R.id.tv_range);
        restTimeView = findById(R.id.tv_rest_time);
        balanceView = findById(R.id.tv_account_balance);
        connectionCountView = findById(R.id.tv_current_connections);

        rangeView.setText(rangeText);
        restTimeView.setText(restTimeText);
        balanceView.setText(balanceText);
        connectionCountView.setText(connectionCountText);

        setOnClick(R.id.btn_disconnect_all);

        refreshLayout = findById(R.id.sr_connections);
        refreshLayout.setColorSchemeColors(ResourceUtils.getColor(getContext(), R.color.color_primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refreshConnections();
                }
            }
        });

        RecyclerView recyclerView = findById(R.id.rv_connections);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        connectionAdapter = new ConnectionAdapter(getContext(), this, connections);
        // The local IP lets the adapter label the row that belongs to this device.
        connectionAdapter.setLocalIp(getSoldeTraManager().getLocalIp());
        recyclerView.setAdapter(connectionAdapter);
    }
}
