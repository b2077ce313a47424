/*
 * Shows the Wi-Fi networks marked as favorite and lets the user unmark them. onCreateView binds
 * the RecyclerView to an adapter over wifiList. onViewCreated then fills that same list from the
 * wifi store and refreshes the adapter. Delete clicks reported by the adapter come back through
 * onDeleteClick, which asks for confirmation in a dialog before clearing the flag in the store and
 * removing the row.
 */
package com.soldetra.soldetra.ui.favoritewifi;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.BaseFragment;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.favoritewifi.adapter.FavoriteWifiAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWifiListFragment extends BaseFragment implements FavoriteWifiAdapter.OnItemActionListener {

    private FavoriteWifiAdapter adapter;

    /**
     * The adapter gets this list by reference, so entries added or removed here are what the
     * RecyclerView shows once the adapter is notified.
     */
    private List<U9LocalWifi> wifiList = new ArrayList<>();

    public static FavoriteWifiListFragment newInstance() {

        return new FavoriteWifiListFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_favorite_wifi_list, container, false);

        initViews();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        loadFavoriteWifis();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.ib_back:

                getActivity().onBackPressed();

                break;

            default:

                break;
        }
    }

    @Override
    public void onDeleteClick(U9LocalWifi wifi, int index) {

        // Both button listeners capture the builder and close the dialog through it; Cancel leaves
        // the store and the list untouched.
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(getContext());

        builder.setMessage(R.string.label_favorite_wifi_delete)
               .setOkButton(R.string.btn_favorite_wifi_delete, new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       // The store is updated first so the favorite flag is cleared there too,
                       // since only the in-memory list drives the rows; the row at index is then
                       // removed with an item animation rather than a full refresh.
                       getSoldeTraManager().getWifiStore().setFavorite(wifi.getSsid(), false);

                       wifiList.remove(wifi);

                       adapter.notifyItemRemoved(index);

                       builder.dismiss();
                   }
               })
               .setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {

                           builder.dismiss();
                       }
               })
               .setCancelable(true);

        builder.getDialog();
    }

    //region [Internal Logic]

    private void initViews() {

        setOnClick(R.id.ib_back);

        RecyclerView rvFavoriteWifis = (RecyclerView) findById(R.id.rv_favorite_wifi);
        rvFavoriteWifis.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new FavoriteWifiAdapter(getContext(), wifiList);
        adapter.setListener(this);
        rvFavoriteWifis.setAdapter(adapter);
    }

    private void loadFavoriteWifis() {

        // Only entries whose isFavorite() is true are kept, so a store holding three networks with
        // one favorite yields a single row.
        for (U9LocalWifi wifi : getSoldeTraManager().getWifiStore().getLocalWifis()) {
            if (wifi.isFavorite()) {
                wifiList.add(wifi);
            }
        }

        adapter.notifyDataSetChanged();
    }
    //endregion
}
