/*
 * Lists the leading run of recommended entries of a shared WifiNetwork list between a header row
 * and a footer that offers the remaining nearby networks with their count. getItemCount counts
 * that run from index 0 up to the first null or non-recommended entry, caches it in recommendCount
 * and adds two rows, so header and footer show even with no recommended entry. Adapter row p shows
 * list index p - 1. The footer count and removal handling read the cached recommendCount, so they
 * reflect the list as of the last getItemCount call or removal. Clicks on network rows and on the
 * footer go to the OnWifiActionListener.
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

public class RecommendWifiAdapter extends RecyclerView.Adapter {

    private List<WifiNetwork> wifiList;
    private Context mContext;
    private OnWifiActionListener listener;

    public void setListener(@NonNull OnWifiActionListener listener) {
        this.listener = listener;
    }

    public RecommendWifiAdapter(@NonNull Context context, @NonNull List<WifiNetwork> wifiList) {
        // The list is held, not copied, so its later contents drive the counts and rows.
        this.mContext = context;
        this.wifiList = wifiList;
    }

    /**
     * Length of the list's leading recommended run; getItemCount rewrites it and onItemRemoved
     * lowers it in step with a removal.
     */
    private int recommendCount;

    @Override
    public int getItemViewType(int position) {
        // Calls getItemCount, which refreshes recommendCount. With two recommended entries there
        // are four rows: 0 header, 1 and 2 networks, 3 footer; with none, row 0 is the header and
        // row 1 the footer.
        return position == 0 ? VIEW_TYPE_HEADER
                : position == getItemCount() - 1 ? VIEW_TYPE_SHOW_NEARBY
                : VIEW_TYPE_RECOMMEND;
    }

    @Override
    public int getItemCount() {
        // Counts from index 0 until the first null or non-recommended entry, so recommended
        // entries after a break are not counted.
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
        //添加headerView和footerView
        return recommendCount + 2;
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
     * Dynamic update when a recommend WiFi item is removed
     */
    public void onItemRemoved(int position) {
        // A list index below recommendCount lowers the count and animates row index + 1, past the
        // header. A later index redraws everything. getItemCount recomputes the count from the
        // list on its next call.
        if (position < recommendCount) {
            recommendCount--;
            notifyItemRemoved(toAdapterPosition(position));
        } else {
            notifyDataSetChanged();
        }
    }

    public BaseViewHolder createWifiHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder;
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_RECOMMEND:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_recommend_wifi, parent, false);
                holder = new RecommendWifiHolder(itemView);
                break;
            case VIEW_TYPE_SHOW_NEARBY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_show_nearby_wifi, parent, false);
                holder = new RecommendMoreHolder(itemView);
                break;
            case VIEW_TYPE_HEADER:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_recommend_wifi_empty_header, parent, false);
                holder = new BaseViewHolder(itemView) {};
                break;
            default:
                // The assert fires only when assertions are enabled; otherwise an unknown type
                // yields a null holder.
                assert false : "Error view type";
                holder = null;
        }
        return holder;
    }

    /**
     * Network rows show a list entry, the footer gets the nearby count, and the header binds
     * nothing.
     */
    public void bindWifiHolder(BaseViewHolder holder, int position) {
        if (holder instanceof RecommendWifiHolder) {
            final int wifiPosition = toWifiIndex(position);
            // Only the upper bound is checked; network rows start at row 1, so the mapped index is
            // never below 0.
            if (wifiPosition < wifiList.size()) {
                final WifiNetwork item = wifiList.get(wifiPosition);
                ((RecommendWifiHolder) holder).bind(item);
            }
        } else if (holder instanceof RecommendMoreHolder) {
            ((RecommendMoreHolder) holder).bindCount(getNearbyCount());
        }
    }


    /**
     * Header is 0, network rows 1 and footer 2; createWifiHolder only needs them to differ.
     */
    private static final int VIEW_TYPE_RECOMMEND = 1;
    private static final int VIEW_TYPE_SHOW_NEARBY = 2;
    private static final int VIEW_TYPE_HEADER = 0;

    /**
     * Everything after the recommended run counts as nearby: seven entries with three recommended
     * give 4, and a null list gives 0.
     */
    private int getNearbyCount() {
        return wifiList != null ? wifiList.size() - recommendCount : 0;
    }

    /**
     * Row 0 is the header, so row 1 shows list index 0.
     */
    private int toWifiIndex(int position) {
        return position - 1;
    }

    private int toAdapterPosition(int wifiIndex) {
        return wifiIndex + 1;
    }

    private class RecommendWifiHolder extends BaseViewHolder {
        private ImageView levelIcon;
        private TextView ssidText, remarkText;
        private ImageView favoriteIcon;

        RecommendWifiHolder(View itemView) {
            super(itemView);
            levelIcon = findById(R.id.iv_icon);
            ssidText = findById(R.id.tv_ssid);
            remarkText = findById(R.id.tv_nickname);
            favoriteIcon = findById(R.id.iv_favorite);
        }

        /**
         * A null item clears the click listener so a recycled row no longer reports its earlier
         * network; a non-null one gets a fresh listener capturing this item.
         */
        void bind(final WifiNetwork item) {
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

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onWifiClick(item);
                        }
                    }
                });
            } else {
                itemView.setOnClickListener(null);
            }
        }


        /**
         * Security 0 picks the plain bar icons, a secured type 1 network the key icons and any
         * other secured one the lock icons; levels outside 1 to 4 keep the current image.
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

    /**
     * Footer row showing how many networks lie past the recommended run; a click asks the listener
     * to show them.
     */
    private class RecommendMoreHolder extends BaseViewHolder {

        private TextView countText;

        RecommendMoreHolder(View itemView) {
            super(itemView);
            countText = findById(R.id.tv_show_recommend_wifi);
        }

        void bindCount(int count) {
            // The count picks the plural form and also fills the format argument.
            String message = mContext.getResources()
                    .getQuantityString(R.plurals.btn_select_wifi_show_nearby_wifi, count, count);
            countText.setText(message);

            // Clicks reach whatever listener is set at click time, since the field is read inside
            // onClick.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShowNearbyClick();
                    }
                }
            });
        }
    }
}
