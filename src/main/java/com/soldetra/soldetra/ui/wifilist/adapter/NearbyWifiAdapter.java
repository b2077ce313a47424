/*
 * Lists the entries of a shared WifiNetwork list that follow its leading run of recommended ones,
 * or a single placeholder row when the list is null or empty. getItemCount counts that run from
 * index 0 up to the first null or non-recommended entry and caches it in recommendCount, which the
 * view types, position mapping and removal handling then read, so they reflect the list only as of
 * the last getItemCount call. Adapter row p shows list index p + recommendCount. Each row fades
 * with its rank among the nearby entries, and clicks go to the OnWifiActionListener.
 */
package com.soldetra.soldetra.ui.wifilist.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BaseViewHolder;
import com.soldetra.soldetra.wifi.WifiNetwork;

import java.util.List;

public class NearbyWifiAdapter extends RecyclerView.Adapter {

    private List<WifiNetwork> wifiList;
    private Context mContext;

    public void setListener(@NonNull OnWifiActionListener listener) {
        this.listener = listener;
    }

    private OnWifiActionListener listener;

    public NearbyWifiAdapter(@NonNull Context context, @NonNull List<WifiNetwork> wifiList) {
        this.mContext = context;
        this.wifiList = wifiList;
    }

    /**
     * Length of the list's leading recommended run, written only by getItemCount and read by the
     * type, position and removal logic.
     */
    private int recommendCount;

    @Override
    public int getItemViewType(int position) {
        // Every row takes the empty type when nothing follows the recommended run, which for a
        // null or empty list is the single placeholder row that getItemCount reports.
        return wifiList == null || wifiList.size() - recommendCount == 0 ? VIEW_TYPE_EMPTY : VIEW_TYPE_NEARBY;
    }

    @Override
    public int getItemCount() {
        // Reset on every call so the count matches the list as it is now.
        recommendCount = 0;
        if (wifiList != null) {
            for (int i = 0; i < wifiList.size(); i++) {
                WifiNetwork wifi = wifiList.get(i);
                if (wifi != null && wifi.isRecommended()) {
                    recommendCount++;
                } else {
                    break;
                }
            }
        }
        // Five entries with the first two recommended give three rows; a null or empty list gives
        // one placeholder row.
        return wifiList == null || wifiList.isEmpty() ? 1 : wifiList.size() - recommendCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWifiHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindWifiHolder((BaseViewHolder) holder, position);
    }

    /**
     * Dynamic update when a WiFi item is removed
     */
    public void onItemRemoved(int position) {
        // position is a list index. Past the recommended run it maps to a row by subtracting
        // recommendCount, so with a count of 2 index 4 removes row 2; a removal inside the run
        // redraws the whole list instead.
        if (position >= recommendCount) {
            notifyItemRemoved(toAdapterPosition(position));
        } else {
            notifyDataSetChanged();
        }
    }

    public BaseViewHolder createWifiHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_NEARBY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_nearby_wifi, parent, false);
                holder = new NearbyWifiHolder(itemView);
                break;
            case VIEW_TYPE_EMPTY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_nearby_wifi_empty, parent, false);
                // The placeholder row binds no data.
                holder = new BaseViewHolder(itemView) {};
                break;
            // An unknown type leaves the holder null.
            default:
                break;
        }
        return holder;
    }

    public void bindWifiHolder(BaseViewHolder holder, int position) {
        if (holder instanceof NearbyWifiHolder) {
            // Only nearby rows are bound, and the row is skipped when the mapped index falls
            // outside the list.
            int wifiPosition = toWifiIndex(position);
            if (wifiPosition >= 0 && wifiPosition < wifiList.size()) {
                // The rank passed to bind works back to the adapter position, 0 for the first
                // nearby row, and drives the row's fading.
                final WifiNetwork item = wifiList.get(wifiPosition);
                ((NearbyWifiHolder) holder).bind(item, wifiPosition - recommendCount);
            }
        }
    }


    /**
     * Type codes only need to differ from each other.
     */
    private static final int VIEW_TYPE_NEARBY = 3;
    private static final int VIEW_TYPE_EMPTY = 5;

    private int toWifiIndex(int position) {
        return position + recommendCount;
    }

    private int toAdapterPosition(int wifiIndex) {
        return wifiIndex - recommendCount;
    }

    private class NearbyWifiHolder extends BaseViewHolder {
        private ImageView levelIcon;
        private TextView ssidText, remarkText;
        private ImageView favoriteIcon;

        NearbyWifiHolder(View itemView) {
            super(itemView);
            levelIcon = findById(R.id.iv_level);
            ssidText = findById(R.id.tv_ssid);
            remarkText = findById(R.id.tv_nickname);
            favoriteIcon = findById(R.id.iv_favorite);
        }

        void bind(final WifiNetwork item, int position) {
            if (item != null) {
                ssidText.setText(item.getSsid());
                String remarkName = item.getRemark();
                if (TextUtils.isEmpty(remarkName)) {
                    remarkText.setVisibility(View.GONE);
                } else {
                    remarkText.setVisibility(View.VISIBLE);
                    remarkText.setText(remarkName);
                }
                updateLevelIcon(item);

                if (item.isFavorite()) {
                    favoriteIcon.setVisibility(View.VISIBLE);
                } else {
                    favoriteIcon.setVisibility(View.GONE);
                }

                // A fresh listener on each bind captures the current item, so a recycled row
                // reports the network it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onWifiClick(item);
                        }
                    }
                });
            } else {
                // Clearing the listener stops a recycled row from reporting the network it showed
                // before.
                itemView.setOnClickListener(null);
            }
            // Rows fade by rank: 0 is opaque, 1 is 0.9, 2 is 0.7 and every later row 0.5.
            switch (position) {
                case 0:
                    itemView.setAlpha(1f);
                    break;
                case 1:
                    itemView.setAlpha(0.9f);
                    break;
                case 2:
                    itemView.setAlpha(0.7f);
                    break;
                default:
                    itemView.setAlpha(0.5f);
                    break;
            }
        }

        /**
         * Security 0 picks the plain bar icons, a secured type 1 network the key icons and any
         * other secured one the lock icons; levels outside 1 to 4 leave the current image in
         * place.
         */
        private void updateLevelIcon(WifiNetwork item) {
            if (item.getSecurity() == 0) {
                switch (item.getLevel()) {
                    case 1:
                        levelIcon.setImageResource(R.drawable.icon_wifi_1);
                        break;
                    case 2:
                        levelIcon.setImageResource(R.drawable.icon_wifi_2);
                        break;
                    case 3:
                        levelIcon.setImageResource(R.drawable.icon_wifi_3);
                        break;
                    case 4:
                        levelIcon.setImageResource(R.drawable.icon_wifi_4);
                        break;
                }
            } else {
                if (item.getType() == 1) {
                    switch (item.getLevel()) {
                        case 1:
                            levelIcon.setImageResource(R.drawable.icon_wifi_key_1);
                            break;
                        case 2:
                            levelIcon.setImageResource(R.drawable.icon_wifi_key_2);
                            break;
                        case 3:
                            levelIcon.setImageResource(R.drawable.icon_wifi_key_3);
                            break;
                        case 4:
                            levelIcon.setImageResource(R.drawable.icon_wifi_key_4);
                            break;
                    }
                } else {
                    switch (item.getLevel()) {
                        case 1:
                            levelIcon.setImageResource(R.drawable.icon_wifi_lock_1);
                            break;
                        case 2:
                            levelIcon.setImageResource(R.drawable.icon_wifi_lock_2);
                            break;
                        case 3:
                            levelIcon.setImageResource(R.drawable.icon_wifi_lock_3);
                            break;
                        case 4:
                            levelIcon.setImageResource(R.drawable.icon_wifi_lock_4);
                            break;
                    }
                }
            }
        }
    }
}
