/*
 * Builds a RecyclerView list of guest connections broken up by section tag rows and empty-hint
 * rows. getItemCount counts the checked connections into connectedCount. getItemViewType and
 * bindItem then use that count and mMode to decide whether each row is a tag (type 1), a
 * connection (type 2) or an empty hint (type 3), and to map a row position back to an index in
 * items. Mode 1 always shows two tags, and any other mode shows one. A row's disconnect button
 * reports that connection's account to the OnDisconnectListener.
 */
package com.soldetra.soldetra.ui.usewifi.guestwifi;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BaseViewHolder;
import com.soldetra.soldetra.ui.common.ResourceUtils;

import java.util.List;

public class GuestWiFiAdapter extends RecyclerView.Adapter {

    private Context mContext;

    /**
     * The list is kept by reference, so getItemCount sees whatever the caller's list holds at the
     * time it is called.
     */
    private List<GuestConnection> items;

    private OnDisconnectListener listener;

    /**
     * A value of 1 selects the two-tag layout, and every other value takes the one-tag branches.
     * setMode only stores the value and does not notify the adapter.
     */
    private int mMode = 1;

    /**
     * Holds the result of the last getItemCount call. getItemViewType and bindItem read it, so
     * they depend on getItemCount having run for the current list.
     */
    private int connectedCount = 0;

    public GuestWiFiAdapter(Context context, List<GuestConnection> items) {
        this.mContext = context;
        this.items = items;
    }

    public void setListener(OnDisconnectListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        switch (mMode) {
            case 1:
                if (position == 0) {
                    type = 1;
                } else if (items != null && items.size() > 0) {
                    // In mode 1 with checked rows, the second tag comes right after the unchecked
                    // rows. With 5 items and 2 checked, the tag is at 0, rows are at 1-3, the tag
                    // is at 4 (5-2+1), and rows are at 5-6.
                    if (connectedCount > 0) {
                        if (position == items.size() - connectedCount + 1) {
                            type = 1;
                        } else {
                            type = 2;
                        }
                    } else {
                        // With no checked rows, the second tag follows all the items and an empty
                        // hint ends the list. With 3 items: tag at 0, rows at 1-3, tag at 4, empty
                        // hint at 5.
                        if (position == items.size() + 1) {
                            type = 1;
                        } else if (position == items.size() + 2) {
                            type = 3;
                        } else {
                            type = 2;
                        }
                    }
                } else {
                    // With no items, the four rows are tag, empty, tag, empty. Position 2 falls
                    // through and keeps the default type 1.
                    if (position == 1) {
                        type = 3;
                    } else if (position == 3) {
                        type = 3;
                    }
                }
                break;
            default:
                // Other modes put a connection row first and the single tag at position 1.
                if (items != null && items.size() > 0) {
                    if (position == 0) {
                        type = 2;
                    } else if (position == 1) {
                        type = 1;
                    } else {
                        if (connectedCount > 0) {
                            type = 2;
                        } else {
                            type = 3;
                        }
                    }
                } else {
                    // With no items, the three rows are empty, tag, empty. Position 1 keeps the
                    // default type 1.
                    if (position == 0) {
                        type = 3;
                    } else if (position == 2) {
                        type = 3;
                    }
                }
                break;
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BaseViewHolder) holder, position);
    }

    /**
     * Any type other than 1-3 returns null. getItemViewType only produces those three.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new TagViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_item_guest_connection_tag, parent, false));
                break;
            case 2:
                viewHolder = new ConnectionViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_item_guest_connection, parent, false));
                break;
            case 3:
                viewHolder = new EmptyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_item_guest_connection_empty, parent, false));
                break;
        }
        return viewHolder;
    }

    public void bindItem(BaseViewHolder holder, int position) {
        // 减去排在前面的tag项
        if (holder instanceof ConnectionViewHolder) {
            if (items != null && items.size() > 0) {
                switch (mMode) {
                    case 1:
                        // For mode 1 connection rows, this subtracts the first tag, and also the
                        // second tag for rows past it. With 5 items and 2 checked, position 5 maps
                        // to index 3 and position 3 maps to index 2.
                        if (position > items.size() - connectedCount + 1) {
                            position -= 2;
                        } else {
                            position -= 1;
                        }
                        break;
                    default:
                        // In other modes, position 0 is index 0, and later rows skip the tag at
                        // position 1. So position 2 maps to index 1.
                        if(position>1){
                            position-=1;
                        }
                        break;
                }
                // A position past the end of the list is not bound, and the holder keeps whatever
                // it showed before.
                if (position < items.size()) {
                    ((ConnectionViewHolder) holder).bind(items.get(position));
                }
            }
        } else if (holder instanceof TagViewHolder) {
            ((TagViewHolder) holder).bind(mContext, mMode, position != 0);
        } else if (holder instanceof EmptyViewHolder) {
            // Empty hints at position 0 or 1 belong to the first section and show the
            // no-connection text. Later hints show the no-guest text.
            if (position > 1) {
                ((EmptyViewHolder) holder).setEmptyText(R.string.label_guest_wifi_no_guest);
            } else {
                ((EmptyViewHolder) holder).setEmptyText(R.string.label_guest_wifi_no_connection);
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        // Resetting first keeps repeated calls from piling up the count.
        connectedCount = 0;
        if (items != null && items.size() > 0) {
            for (GuestConnection item : items) {
                // Only checked connections count. This count decides whether a trailing empty hint
                // is added and where mode 1's second tag falls.
                if (item.isChecked()) {
                    connectedCount++;
                }
            }
            switch (mMode) {
                case 1:
                    if (connectedCount > 0) {
                        size = items.size() + 2; // 两个tag
                    } else {
                        size = items.size() + 3; // 两个tag加一个空提示
                    }
                    break;
                default:
                    if (connectedCount > 0) {
                        size = items.size() + 1; // one tag
                    } else {
                        size = items.size() + 2; // one tag and one empty hint
                    }
                    break;
            }
        } else {
            switch (mMode) {
                case 1:
                    size = 4; // 两个tag加两个空提示
                    break;
                default:
                    size = 3; // 一个tag加两个空提示
                    break;
            }
        }
        return size;
    }

    private class TagViewHolder extends BaseViewHolder {

        private TextView tagText;
        private TextView tipText;

        public TagViewHolder(View view) {
            super(view);
            tagText = findById(R.id.tv_tag);
            tipText = findById(R.id.tv_tip);
        }

        /**
         * hasData is true for every tag except the one at position 0. In mode 1 a true value shows
         * the guest label with the tip, while the position-0 tag shows the IP label in gray
         * without it. Other modes always show the guest label without the tip.
         */
        public void bind(Context context, int mode, boolean hasData) {
            if (mode == 1) {
                if (hasData) {
                    tagText.setText(R.string.label_guest_wifi_tag_connected_guest);
                    tagText.setTextColor(ResourceUtils.getColor(context, R.color.text_main_primary));
                    tipText.setVisibility(View.VISIBLE);
                } else {
                    tagText.setText(R.string.label_guest_wifi_tag_connected_ip);
                    tagText.setTextColor(ResourceUtils.getColor(context, R.color.text_second_gray));
                    tipText.setVisibility(View.GONE);

                }
            } else {
                tagText.setText(R.string.label_guest_wifi_tag_connected_guest);
                tagText.setTextColor(ResourceUtils.getColor(context, R.color.text_main_primary));
                tipText.setVisibility(View.GONE);

            }
        }
    }

    private class ConnectionViewHolder extends BaseViewHolder {

        private TextView ipText;
        private TextView infoText;
        private TextView localText;
        private Button disconnectButton;

        public ConnectionViewHolder(View view) {
            super(view);
            ipText = findById(R.id.tv_ip);
            infoText = findById(R.id.tv_info);
            localText = findById(R.id.tv_local);
            disconnectButton = findById(R.id.btn_disconnect_ip);
        }

        public void bind(GuestConnection connection) {
            if (connection != null) {
                final GuestConnection conn = connection;
                // Row title is the account followed by the type.
                String ip = TextUtils.concat(connection.getAccount(), connection.getType()).toString();
                ipText.setText(ip);
                // An empty or null info hides the line, so a recycled holder does not keep text
                // from an earlier connection.
                if (TextUtils.isEmpty(connection.getInfo())) {
                    infoText.setVisibility(View.GONE);
                } else {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(connection.getInfo());
                }
                if (connection.isCurrent()) {
                    localText.setVisibility(View.VISIBLE);
                } else {
                    localText.setVisibility(View.GONE);
                }
                // The listener is set or cleared on every bind because holders are recycled. A row
                // bound to an unchecked connection must not keep a listener pointing at the
                // previous connection.
                if (connection.isChecked()) {
                    disconnectButton.setVisibility(View.VISIBLE);
                    disconnectButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                // The listener receives the account, not a position, so it stays
                                // valid if rows shift.
                                listener.onDisconnect(conn.getAccount());
                            }
                        }
                    });
                } else {
                    disconnectButton.setVisibility(View.GONE);
                    disconnectButton.setOnClickListener(null);
                }
            }
        }
    }

    private class EmptyViewHolder extends BaseViewHolder {

        private TextView emptyText;

        public EmptyViewHolder(View view) {
            super(view);
            emptyText = findById(R.id.tv_empty);
        }

        /**
         * Takes a string resource id, not a literal string.
         */
        public void setEmptyText(@StringRes int text) {
            emptyText.setText(text);
        }
    }

    /**
     * ipName receives the account of the connection whose disconnect button was pressed.
     */
    public interface OnDisconnectListener {
        public void onDisconnect(String ipName);
    }
}
