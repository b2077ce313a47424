/*
 * Feeds a RecyclerView with the list of active connections owned by the details fragment, binding
 * one row per entry or a single placeholder row when the list is null or empty. The list is shared
 * by reference, so the fragment refills it in place and calls notifyDataSetChanged instead of
 * handing in a new list. Each row labels the entry as a fee or free connection, shows its location
 * or a local-device label when its IP matches localIp, and forwards disconnect taps to the
 * DisconnectListener with that row's IP.
 */
package com.soldetra.soldetra.ui.usewifi.details;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BaseViewHolder;
import com.soldetra.soldetra.webauth.engine.U9AuthForPku;

import java.util.List;

/**
 * 北大剩余连接信息适配器
 */

class ConnectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface DisconnectListener {
        /**
         * 断开特定IP的连接
         *
         * @param ip
         */
        void onDisconnect(String ip);
    }

    private Context mContext;
    private DisconnectListener listener;
    private List<U9AuthForPku> connections;
    private String localIp;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    ConnectionAdapter(Context context, DisconnectListener listener, List<U9AuthForPku> connections) {
        mContext = context;
        this.listener = listener;
        this.connections = connections;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    /**
     * View type 1 builds a connection row and 2 the placeholder; any other type returns null.
     */
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case 1:
                viewHolder = new ConnectionViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_pku_connection, parent, false)
                );
                break;
            case 2:
                viewHolder = new EmptyViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_pku_connection_empty, parent, false)
                );
                break;
            default:
                break;
        }
        return viewHolder;
    }

    /**
     * Only connection rows are bound; the placeholder has nothing to fill.
     */
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof ConnectionViewHolder) {
            final U9AuthForPku pku = connections.get(position);
            ((ConnectionViewHolder) holder).bind(pku);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on whether the list has entries, not on position, so all rows share one
        // type: an empty list gives one item of type 2, three entries give three items of type 1.
        return connections != null && connections.size() > 0 ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        return connections != null && connections.size() > 0 ? connections.size() : 1;
    }

    private class ConnectionViewHolder extends BaseViewHolder {

        private TextView ipView, locationView;
        private Button disconnectButton;

        private ConnectionViewHolder(View itemView) {
            super(itemView);
            ipView = findById(R.id.tv_ip);
            locationView = findById(R.id.tv_location);
            disconnectButton = findById(R.id.btn_disconnect);
        }

        private void bind(final U9AuthForPku pku) {
            // The fee label is chosen when the type text contains the fixed marker string checked
            // here, the free label otherwise; both are formatted with the IP.
            ipView.setText(mContext.getString(pku.type.contains("收费") ? R.string.label_pku_details_fee_connection : R.string.label_pku_details_free_connection, pku.ip));
            // TextUtils.equals treats two nulls as equal, so a null IP matches a null localIp.
            if (TextUtils.equals(pku.ip, localIp)) {
                locationView.setText(R.string.label_pku_details_local_device);
            } else {
                locationView.setText(mContext.getString(R.string.label_pku_details_connection_location, pku.location));
            }

            // A new listener is set on each bind so a recycled row reports the IP of the entry it
            // now shows.
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDisconnect(pku.ip);
                    }
                }
            });
        }
    }

    private class EmptyViewHolder extends BaseViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
