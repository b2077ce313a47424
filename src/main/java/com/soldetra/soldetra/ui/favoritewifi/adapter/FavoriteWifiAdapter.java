/*
 * Feeds a RecyclerView with favorite Wi-Fi networks, one row per entry, or with a single
 * empty-state row when the list is null or empty. getItemCount and getItemViewType agree on that
 * one extra row, and createHolder inflates the matching layout for type 1 or 2. bindHolder fills
 * only real rows. Each row shows the SSID, an optional nickname and a lock or open icon, and its
 * delete button reports the network and its current adapter position to the listener given through
 * setListener.
 */
package com.soldetra.soldetra.ui.favoritewifi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.common.BaseViewHolder;

import java.util.List;

public class FavoriteWifiAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<U9LocalWifi> wifiList;
    /**
     * May stay null; the delete click checks for it, so rows ignore the button until a listener is
     * set.
     */
    private FavoriteWifiAdapter.OnItemActionListener listener;

    public FavoriteWifiAdapter(Context context, List<U9LocalWifi> wifiList) {
        mContext = context;
        this.wifiList = wifiList;
    }

    public void setListener(FavoriteWifiAdapter.OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null for any viewType other than 1 or 2; getItemViewType only produces those two
     * values.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_favorite_wifi, parent, false);
                holder = new WifiViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_favorite_wifi_empty, parent, false);
                holder = new EmptyViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Only wifi rows read the list. The empty-state holder is never bound, which is why position 0
     * of an empty list never reaches wifiList.get. A null entry skips binding, so its recycled
     * holder keeps whatever it showed before.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        if (holder instanceof WifiViewHolder) {
            final U9LocalWifi wifi = wifiList.get(position);
            if (wifi != null) {
                ((WifiViewHolder)holder).bind(wifi);
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        // One row is reserved for the empty state when there is nothing to show: a null or empty
        // list gives 1, a list of 3 gives 3.
        return wifiList != null && wifiList.size() > 0 ? wifiList.size() : 1;
    }

    // 1: wifi item, 2: placeholder shown when the list is empty
    @Override
    public int getItemViewType(int position) {
        // Defaults to a wifi row. Only position 0 of a null or empty list becomes type 2, matching
        // the single row getItemCount reports in that case.
        int type = 1;
        if (wifiList == null || wifiList.size() == 0) {
            if (position == 0) {
                type = 2;
            }
        }
        return type;
    }

    /**
     * The position passed is the holder's adapter position at click time, which is NO_POSITION if
     * the row is being removed.
     */
    public interface OnItemActionListener {
        void onDeleteClick(U9LocalWifi wifi, int position);
    }

    private class WifiViewHolder extends BaseViewHolder {
        private ImageView iconView;
        private TextView ssidView;
        private TextView nicknameView;
        private Button deleteButton;

        WifiViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) findById(R.id.iv_icon);
            ssidView = (TextView) findById(R.id.tv_ssid);
            nicknameView = (TextView) findById(R.id.tv_nickname);
            deleteButton = (Button) findById(R.id.btn_delete);
        }

        void bind(final U9LocalWifi wifi) {
            if (wifi != null) {
                ssidView.setText(wifi.getSsid());
                String nick = wifi.getRemark();
                // An empty or null remark sets GONE rather than INVISIBLE, so the row collapses to
                // the SSID alone.
                if (!TextUtils.isEmpty(nick)) {
                    nicknameView.setVisibility(View.VISIBLE);
                    nicknameView.setText(nick);
                } else {
                    nicknameView.setVisibility(View.GONE);
                }

                // A fresh listener is attached on every bind, so a recycled holder always reports
                // the network it currently shows. The position is read when the click happens
                // rather than captured here.
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(wifi, getAdapterPosition());
                        }
                    }
                });

                // Any non-zero encryption type gets the keyed icon; only 0 gets the open icon.
                if (wifi.getEncryptionType() != 0) {
                    iconView.setImageResource(R.drawable.icon_wifi_key_4);
                } else {
                    iconView.setImageResource(R.drawable.icon_wifi_4);
                }
            }
        }
    }

    private class EmptyViewHolder extends BaseViewHolder {

        EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
