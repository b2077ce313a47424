/*
 * Adapts a list of locally stored accounts into rows showing the phone number, an avatar and a
 * delete button. It reads from the list it was constructed with and treats a null list as empty.
 * Delete taps are passed to an optional OnAccountDeleteListener, and the adapter itself does not
 * remove anything from the list.
 */
package com.soldetra.soldetra.ui.account.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.account.LocalUser;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;

import java.io.File;
import java.util.List;

public class AccountListAdapter extends BaseAdapter
{
    //-- 账号删除监听接口
    public interface OnAccountDeleteListener
    {
        /**
         * Receives the account of the row whose delete button was tapped.
         */
        void onDelete(LocalUser account);
    }

    private List<LocalUser> accounts;
    private OnAccountDeleteListener deleteListener;

    public AccountListAdapter(List<LocalUser> accounts)
    {
        // Keeps the given list itself, which may be null.
        this.accounts = accounts;
    }

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    /**
     *	设置账号删除监听
     * @param deleteListener 删除监听
     */
    public void setDeleteListener(OnAccountDeleteListener deleteListener){
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount()
    {
        return (accounts != null) ? accounts.size() : 0;
    }

    public LocalUser getAccount(int position)
    {
        // Returns null instead of throwing when the list is null or the position is at or past its
        // size.
        return (accounts != null && position < accounts.size()) ? accounts.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container)
    {
        ViewHolder viewHolder = null;

        // Inflates a row and caches its child views in a ViewHolder only for new rows; recycled
        // rows reuse the holder stored in the tag.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.popup_item_login_account, container, false);
            viewHolder.phoneView = (TextView)convertView.findViewById(R.id.tv_account);
            viewHolder.deleteButton = (ImageButton)convertView.findViewById(R.id.ib_delete);
            viewHolder.avatarView = (ImageView)convertView.findViewById(R.id.iv_avatar);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        final LocalUser account = getAccount(position);
        if (account != null)
        {
            viewHolder.phoneView.setText(account.getPhone());
            // A fresh listener is set on every bind so a recycled row deletes its current account,
            // not the one it showed before.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (deleteListener != null){
                        deleteListener.onDelete(account);
                    }
                }
            });
            // The avatar file is decoded on every bind. An empty path or a failed decode both fall
            // back to the default icon.
            Bitmap avatarBitmap=null;
            if(!TextUtils.isEmpty(account.getHeadPath())){
                avatarBitmap=BitmapUtils.decodeFile(new File(account.getHeadPath()));
            }
            //-- 显示头像
            if (avatarBitmap != null)
            {
                // The decoded bitmap is rounded using 20dp converted to pixels.
                Bitmap roundBitmap = BitmapUtils.toRoundBitmap(avatarBitmap, DisplayUtils.dp2px(20));
                viewHolder.avatarView.setImageBitmap(roundBitmap);
            }
            else
            {
                viewHolder.avatarView.setImageResource(R.drawable.icon_login_user_small);
            }
        }
        else
        {
            convertView = null;
        }

        return convertView;
    }

    private class ViewHolder
    {
        private TextView phoneView;
        private ImageButton deleteButton;
        private ImageView avatarView;
    }
}
