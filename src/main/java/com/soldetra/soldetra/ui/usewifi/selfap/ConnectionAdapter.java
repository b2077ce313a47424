/*
 * Feeds the guest list: row 0 is always a header tag, and the rows after it are the connected
 * devices, or a single empty-state row when there are none. It reads the list it was constructed
 * with by reference, so the owner refills that list and calls notifyDataSetChanged rather than
 * passing a new one. Kick taps on a device row reach the OnKickListener as the device's address.
 */
package com.soldetra.soldetra.ui.usewifi.selfap;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BaseViewHolder;

import java.util.List;

/**
 * The adapter is declared with the raw base type, so the framework methods take plain ViewHolders
 * and hand them on to createHolder and bindHolder.
 */
public class ConnectionAdapter extends RecyclerView.Adapter{

    // region constants
    public static final int VIEW_TYPE_SELF_AP_CONNECTION = 1;
    public static final int VIEW_TYPE_SELF_AP_TAG = 2;
    public static final int VIEW_TYPE_SELF_AP_EMPTY = 3;
    // endregion

    // region system method
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createHolder, which builds only BaseViewHolder subclasses.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    // endregion

    // region fields
    private List<ConnectedDevice> devices;
    /**
     * May stay null; kick taps are then ignored.
     */
    private OnKickListener listener;
    // endregion

    // region public methods

    public ConnectionAdapter(List<ConnectedDevice> devices) {
        this.devices = devices;
    }

    public void setListener(OnKickListener listener) {
        this.listener = listener;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        View view;
        switch (viewType) {
            case VIEW_TYPE_SELF_AP_CONNECTION:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .recycler_item_self_ap_conncetion, parent, false);
                holder = new ConnectionHolder(view);
                break;
            case VIEW_TYPE_SELF_AP_TAG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .recycler_item_self_ap_tag, parent, false);
                holder = new TagHolder(view);
                break;
            case VIEW_TYPE_SELF_AP_EMPTY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                        .recycler_item_self_ap_empty, parent, false);
                holder = new EmptyHolder(view);
                break;
        }
        return holder;
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        // Only device rows carry data. The header takes position 0, so position 1 binds
        // devices.get(0).
        if (holder instanceof ConnectionHolder) {
            ((ConnectionHolder) holder).bind(devices.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 2 rows, the header and the empty-state row; otherwise one row
        // per device plus the header, so 3 devices give 4 rows.
        return devices == null || devices.isEmpty() ? 2 : devices.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 1 becomes the empty-state row only when there are no devices; every other
        // position past 0 is a device row.
        int type = VIEW_TYPE_SELF_AP_CONNECTION;
        if (position == 0) {
            type = VIEW_TYPE_SELF_AP_TAG;
        } else if (devices == null || devices.isEmpty()) {
            if (position == 1) {
                type = VIEW_TYPE_SELF_AP_EMPTY;
            }
        }
        return type;
    }

    // endregion

    // region other classes

    public interface OnKickListener {
        public void onKick(String address);
    }

    private class ConnectionHolder extends BaseViewHolder {
        private TextView nameView;
        private TextView infoView;
        private Button   kickButton;

        public ConnectionHolder(View itemView) {
            super(itemView);
            nameView = (TextView) findById(R.id.tv_name);
            infoView = (TextView) findById(R.id.tv_info);
            kickButton = (Button) findById(R.id.btn_kick);
        }

        public void bind(final ConnectedDevice device) {
            nameView.setText(device.getName());
            infoView.setText(device.getInfo());
            if (device.isConnected()) {
                kickButton.setVisibility(View.VISIBLE);
                // The click listener is set on each bind because holders are recycled, so it sends
                // the address of the device currently bound.
                kickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onKick(device.getAddress());
                        }
                    }
                });
            } else {
                kickButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The header and empty-state rows show fixed layouts and bind nothing.
     */
    private class TagHolder extends BaseViewHolder {
        public TagHolder(View itemView) {
            super(itemView);
        }
    }

    private class EmptyHolder extends BaseViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    // endregion
}
