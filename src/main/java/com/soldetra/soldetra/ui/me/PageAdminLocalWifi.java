/*
 * Lists the saved Wi-Fi configurations from the WifiHelper store and lets the user sort them by
 * SSID, then select and forget several at once. onResume reloads the list from wifiStore and sorts
 * it on a worker thread. That thread posts message 1 to the handler, which refreshes the adapter
 * on the main thread. The activity and its adapter share one wifiItems list, and selectedCount
 * plus each item's selected flag carry the selection between the click handlers, the row
 * checkboxes and the delete dialog. A plain tap opens a details page, a long press or the edit
 * button enters edit mode, and the back key leaves edit mode, then the sort panel, before closing.
 */
package com.soldetra.soldetra.ui.me;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.ResourceUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.common.ToastUtils;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Implements Handler.Callback so the Handler built with this activity delivers sort-done messages
 * to handleMessage, and View.OnClickListener so one onClick serves every button by view id.
 */
public class PageAdminLocalWifi extends MyBaseFragmentActivity implements Handler.Callback, View.OnClickListener {
    private ListView listView;
    private WifiListAdapter wifiListAdapter;
    /**
     * The adapter holds this same list instance, so it must only be changed in place (clear, add,
     * remove), never reassigned, or the adapter would keep showing the old list.
     */
    private List<WifiItem> wifiItems;
    private WifiHelper.WifiStore wifiStore;
    private Handler handler;
    private CoordinatorLayout coordinatorLayout;

    private TextView selectNumText;
    private TextView selectAllButton;
    private TextView cancelButton;

    private ViewGroup titleLayout;
    private ViewGroup editTitleLayout;
    private ViewGroup sortLayout;
    private ViewGroup editLayout;
    private ViewGroup deleteLayout;
    private ViewGroup returnButton;
    private ViewGroup sortKindLayout;
    private ViewGroup nameSortLayout;
    private ViewGroup timeSortLayout;
    private ViewGroup maskLayout;

    private final int modeNormal = 0;
    private final int modeEdit = 1;

    /**
     * Tracks which way the select-all button toggles next; only selectAll sets it.
     */
    private boolean allSelected = false;

    /**
     * True while edit mode is on; taps then toggle selection instead of opening a page, and the
     * adapter shows checkboxes.
     */
    private boolean editable = false;
    private boolean sortVisible = false;

    /**
     * Kept in step with the items' selected flags by hand, with ++ and -- in each tap, long-press
     * and checkbox handler; the delete button refuses to act while it is 0 or less.
     */
    private int selectedCount = 0;

    /**
     * Its direction flips after every sort, so successive name sorts alternate between ascending
     * and descending.
     */
    private NameComparator nameComparator = new NameComparator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, since Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remwifi_page_adminlocalwifi_optm);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);
        selectNumText = (TextView) findViewById(R.id.selectNumText);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        selectAllButton = (TextView) findViewById(R.id.selectAllButton);
        listView = (ListView) findViewById(R.id.listview_localwifi);

        titleLayout = (ViewGroup) findViewById(R.id.titleLayout);
        editTitleLayout = (ViewGroup) findViewById(R.id.editTitleLayout);
        sortLayout = (ViewGroup) findViewById(R.id.sortLayout);
        editLayout = (ViewGroup) findViewById(R.id.editLayout);
        deleteLayout = (ViewGroup) findViewById(R.id.deleteLayout);
        returnButton = (ViewGroup) findViewById(R.id.returnButton);
        sortKindLayout = (ViewGroup) findViewById(R.id.sortKindLayout);
        nameSortLayout = (ViewGroup) findViewById(R.id.nameSortLayout);
        timeSortLayout = (ViewGroup) findViewById(R.id.timeSortLayout);
        maskLayout = (ViewGroup) findViewById(R.id.maskLayout);

        wifiItems = new ArrayList<>();
        wifiStore = WifiHelper.getInstance(getApplicationContext()).getWifiStore();

        wifiListAdapter = new WifiListAdapter(PageAdminLocalWifi.this, wifiItems);

        listView.setAdapter(wifiListAdapter);

        // Created on the main thread here, so messages sent from the sort thread are handled on
        // the main thread, where the adapter may be touched.
        handler = new Handler(PageAdminLocalWifi.this);

        // The list is still empty here; onResume is what fills it. Only the flip of a sort is
        // needed, since a sort thread still running when onResume fills the list would race it.
        nameComparator.toggleSortOrder();

        returnButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        sortLayout.setOnClickListener(this);
        editLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        nameSortLayout.setOnClickListener(this);
        timeSortLayout.setOnClickListener(this);
        maskLayout.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap only flips this row's selection and adjusts the count by one,
                // e.g. selecting a third row moves the count from 2 to 3.
                if(editable) {
                    if(wifiItems.get(position).selected) {
                        wifiItems.get(position).selected = false;
                        selectedCount--;
                    }else {
                        wifiItems.get(position).selected = true;
                        selectedCount++;
                    }
                    updateSelectedCount();
                    wifiListAdapter.notifyDataSetChanged();
                }else if(wifiItems.get(position).wifi.getOwnership() == 1) {
                    U9LocalWifi wifi = wifiItems.get(position).wifi;
                    Intent intent = new Intent(PageAdminLocalWifi.this, PageWifiInfo.class);
                    intent.putExtra("ssid", wifi.getSsid()).putExtra("nickname", wifi.getRemark()).putExtra("autoConnect", wifi.isAutoConnect())
                            .putExtra("encryptionType", wifi.getEncryptionType()).putExtra("ownership", wifi.getOwnership());
                    startActivityForResult(intent, 0);
                }else {
                    // Any other ownership value opens the details screen keyed by SSID alone.
                    ActivityLocalWifiDetails.start(PageAdminLocalWifi.this, wifiItems.get(position).wifi.getSsid());
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press outside edit mode selects the pressed row and then enters edit
                // mode; setEditable(true) then shows the count, which is 1 if nothing else was
                // selected.
                if(!editable) {
                    wifiItems.get(position).selected = true;
                    selectedCount++;
                    setEditable(true);
                }else {
                    if(wifiItems.get(position).selected) {
                        wifiItems.get(position).selected = false;
                        selectedCount--;
                    }else {
                        wifiItems.get(position).selected = true;
                        selectedCount++;
                    }
                    updateSelectedCount();
                    wifiListAdapter.notifyDataSetChanged();
                }
                // Returning true consumes the long press, so onItemClick does not also fire for
                // the same touch.
                return true;
            }
        });


        wifiListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt from the store on every resume, so changes made on the detail pages
        // show up when the user returns.
        wifiItems.clear();
        for (U9LocalWifi wifi: wifiStore.loadNativeConfigs()) {
            wifiItems.add(new WifiItem(wifi));
        }

        // After any sort, the comparator has already been flipped away from the direction it just
        // used. This toggle flips it back, so a resume re-sorts in the last direction shown. For
        // example, after an ascending sort sortOrder is 0; it becomes 2 here and the list sorts
        // ascending again.
        nameComparator.toggleSortOrder();
        sortWifiList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.returnButton:
                finish();
                break;
            case R.id.nameSortLayout:
                // Sorts with the current direction; the sort thread then flips it, so the next
                // press reverses the order.
                sortWifiList();
                setSortVisible(false);
                break;
            case R.id.timeSortLayout:
                // Time sort does nothing but show a toast and close the panel.
                ToastUtils.getInstance().showToastRes(R.string.toast_common_to_be_expected);
                setSortVisible(false);
                break;
            case R.id.maskLayout:
                setSortVisible(false);
                break;
            case R.id.selectAllButton:
                // The same button alternates between selecting all and selecting none, and its
                // label shows the action the next press will take.
                if(allSelected) {
                    selectAll(false);
                    wifiListAdapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.btn_edit_wifi_select_all);
                }else {
                    selectAll(true);
                    wifiListAdapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.btn_edit_wifi_select_none);
                }
                break;
            case R.id.btn_cancel:
                setEditable(false);
                break;
            case R.id.sortLayout:
                setSortVisible(!sortVisible);
                break;
            case R.id.editLayout:
                setEditable(true);
                break;
            case R.id.deleteLayout:
                // The dialog opens only when at least one row is counted as selected.
                if(selectedCount <= 0) {
                    ToastUtils.getInstance().showToastRes(R.string.toast_delete_wifi_error_select_none);
                }else {
                    showDeleteDialog();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 1 comes only from sortWifiList's worker thread once the sort is done.
        switch (message.what) {
            case 1:
                wifiListAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, after this callback.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded but not sorted here; onResume, which follows when the activity
        // returns, reloads and sorts it again.
        if(requestCode == 0) {
            if(resultCode == 1) {
                wifiItems.clear();
                for (U9LocalWifi wifi: wifiStore.loadNativeConfigs()) {
                    wifiItems.add(new WifiItem(wifi));
                }

                wifiListAdapter.notifyDataSetChanged();
            }
        }else if (requestCode == 10) {
            wifiItems.clear();
            for (U9LocalWifi wifi: wifiStore.loadNativeConfigs()) {
                wifiItems.add(new WifiItem(wifi));
            }

            wifiListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed. It closes edit mode first, then the sort panel, and only then
        // the screen, one step per press.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            if(editable) {
                setEditable(false);
            }else if(sortVisible) {
                setSortVisible(false);
            }else {
                finish();
            }
        }else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Switches the title bar and the bottom edit/delete bar between modes. Leaving edit mode
     * clears every selection, so re-entering starts from none.
     */
    private void setEditable(boolean flag) {
        editable = flag;
        if(editable) {
            titleLayout.setVisibility(View.INVISIBLE);
            editTitleLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.VISIBLE);

            updateSelectedCount();
        }else {
            // Unselects every item and sets allSelected to false before the layouts switch back.
            selectAll(false);

            titleLayout.setVisibility(View.VISIBLE);
            editTitleLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.GONE);

            selectedCount = 0;
        }

        wifiListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows or hides the sort choice panel; the full-screen mask under it closes it on tap.
     */
    private void setSortVisible(boolean flag) {
        sortVisible = flag;
        if(sortVisible) {
            sortKindLayout.setVisibility(View.VISIBLE);
        }else {
            sortKindLayout.setVisibility(View.GONE);
        }
    }

    private void updateSelectedCount() {
        // Formats the selection label with selectedCount as its argument.
        selectNumText.setText(getString(R.string.label_edit_wifi_select_num, selectedCount));
    }

    private void showDeleteDialog() {
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(PageAdminLocalWifi.this);

        builder.setMessage(R.string.message_network_manage_forget)
                .setOkButton(R.string.btn_network_manage_forget, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean result = true;
                        List<String> failedList = new ArrayList<String>();
                        // Walks from the end, so removing index i never shifts the items still to
                        // be visited at lower indices.
                        for (int i = wifiItems.size() - 1; i >= 0; i--) {
                            if (wifiItems.get(i).selected) {
                                if (!wifiStore.deleteSavedWifi(wifiItems.get(i).wifi.getSsid()))//删除不成功时不移除本地列表项
                                {
                                    result = false;
                                    failedList.add(wifiItems.get(i).wifi.getSsid());
                                } else {
                                    wifiItems.remove(i);
                                }
                            }
                        }
                        // If any SSID could not be deleted, the user stays in edit mode and gets a
                        // Snackbar whose action opens the system Wi-Fi settings.
                        if (!result) {
                            Snackbar snackbar;
                            // Android 6.0 (API 23) and later get a different failure message than
                            // older releases.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                snackbar = Snackbar.make(coordinatorLayout, R.string.toast_delete_wifi_multi_failed_sdk23, Snackbar.LENGTH_LONG);
                            else
                                snackbar = Snackbar.make(coordinatorLayout, R.string.toast_delete_wifi_multi_failed_other, Snackbar.LENGTH_LONG);

                            snackbar.setAction(R.string.btn_common_goto_setting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent settingIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                                    // Request code 10 makes onActivityResult reload the list on
                                    // return.
                                    startActivityForResult(settingIntent, 10);
                                }
                            });
                            snackbar.show();
                        } else {
                            // Edit mode is left only when every selected network was deleted.
                            setEditable(false);
                        }
                        wifiListAdapter.notifyDataSetChanged();

                        builder.dismiss();
                    }
                })
                .setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        builder.dismiss();
                    }
                });

        builder.getDialog();
    }

    /**
     * Sets every item's selected flag to the same value. The count becomes the list size when
     * selecting, e.g. 5 rows give 5, and 0 when clearing.
     */
    private void selectAll(boolean flag) {
        int selectedCount = 0;
        for (Iterator<WifiItem> iterator = wifiItems.iterator(); iterator.hasNext(); ) {
            WifiItem wifiItem = iterator.next();
            wifiItem.selected = flag;
            selectedCount++;
        }

        if(flag) {
            this.selectedCount = selectedCount;
        }else {
            this.selectedCount = 0;
        }

        this.allSelected = flag;
        updateSelectedCount();
    }

    /**
     * Sorts the shared list on a new thread, flips the comparator's direction, then posts message
     * 1 so the adapter refreshes on the main thread.
     */
    private void sortWifiList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(wifiItems, nameComparator);

                nameComparator.toggleSortOrder();
                Message message = new Message();
                message.what = 1;

                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Pairs a stored configuration with a selection flag that exists only on this screen and is
     * reset to false whenever the list is reloaded.
     */
    private class WifiItem {
        public U9LocalWifi wifi;
        public boolean selected;

        public WifiItem(U9LocalWifi wifi) {
            this.wifi = wifi;
            this.selected = false;
        }
    }

    /**
     * Builds the sort key for an SSID. Each character in the range U+4E00 to U+9FA5 is replaced by
     * the first pinyin reading pinyin4j returns for it, lowercase, toneless, with ü written as v.
     * Every other character is copied as is; for example, "Home-2" stays "Home-2".
     */
    private String toPinyin(String word) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 指定输出的大小写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 指定音调
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        String pinyin = "";
        // The SSID is trimmed first, so leading or trailing spaces do not affect the order.
        char[] words = word.trim().toCharArray();
        try {
            for (int i = 0; i < words.length; i++) {
                if (Character.toString(words[i]).matches("[\\u4E00-\\u9FA5]+")) {
                    pinyin += PinyinHelper.toHanyuPinyinStringArray(words[i],
                            format)[0];
                } else {
                    pinyin += Character.toString(words[i]);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // If the format is rejected, the pinyin built up to that point is returned.
            e.printStackTrace();
        }
        return pinyin;
    }

    /**
     * Raw Comparator over WifiItem objects that compares the uppercased pinyin of their SSIDs;
     * sortOrder is either 2 (ascending) or 0 (descending).
     */
    private class NameComparator implements Comparator{
        int sortOrder = 2;

        public void toggleSortOrder() {
            // Maps 2 to 0 and 0 to 2, so each call reverses the direction.
            sortOrder = 2 - sortOrder;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // Uppercasing both keys makes letters compare without regard to case, e.g. "home" and
            // "HOME" compare equal.
            String lhPinyin = toPinyin(((WifiItem)lhs).wifi.getSsid()).toUpperCase();
            String rhPinyin = toPinyin(((WifiItem)rhs).wifi.getSsid()).toUpperCase();

            // With sortOrder 2 a greater left key returns 1 and a smaller one -1, which sorts
            // ascending; with sortOrder 0 the signs swap and the list sorts descending.
            if(lhPinyin.compareTo(rhPinyin) > 0) {
                return sortOrder - 1;
            }else if(lhPinyin.compareTo(rhPinyin) < 0) {
                return 1 - sortOrder;
            }else {
                return 0;
            }
        }
    }

    /**
     * Renders the shared wifiItems list; it reads the activity's editable and selectedCount fields
     * and calls updateSelectedCount directly.
     */
    private class WifiListAdapter extends BaseAdapter {
        private Context context = null;

        private List<WifiItem> wifiItems = null;
        private LayoutInflater inflater = null;

        public WifiListAdapter(Context context, List<WifiItem> wifiItems) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);

            this.wifiItems = wifiItems;
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so they change whenever the list is sorted or items are
            // removed.
            return i;
        }

        @Override
        public Object getItem(int i) {
            return wifiItems.get(i);
        }

        @Override
        public int getCount() {
            return wifiItems.size();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            final WifiItem wifiItem = wifiItems.get(position);

            // Rows are recycled. A new row stores its child views in a ViewHolder tag, and a
            // reused row reads them back instead of searching again.
            if(view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.remwifi_item_adminwifilist_optm, parent, false);

                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_selected);
                holder.nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
                holder.ssidText = (TextView) view.findViewById(R.id.tv_ssid);
                holder.encryptionImg = (ImageView) view.findViewById(R.id.encryptionImg);

                view.setTag(holder);
            }else {
                holder = (ViewHolder)view.getTag();
            }

            // Encryption type 0 gets the open-network icon; any other value gets the locked icon.
            if(wifiItem.wifi.getEncryptionType() == 0) {
                holder.encryptionImg.setImageResource(R.drawable.icon_wifi_4);
            }else {
                holder.encryptionImg.setImageResource(R.drawable.icon_wifi_key_4);
            }

            holder.ssidText.setText(wifiItem.wifi.getSsid());

            // The remark line shows only when the remark is non-empty. Ownership 1 colors it with
            // the primary secondary color and anything else with gray.
            if(!TextUtils.isEmpty(wifiItem.wifi.getRemark())) {
                holder.nicknameText.setText(wifiItem.wifi.getRemark());
                holder.nicknameText.setVisibility(View.VISIBLE);
                if(wifiItem.wifi.getOwnership() == 1) {
                    holder.nicknameText.setTextColor(ResourceUtils.getColor(this.context, R.color.text_second_primary));
                }else {
                    holder.nicknameText.setTextColor(ResourceUtils.getColor(this.context, R.color.text_second_gray));
                }
            }else {
                holder.nicknameText.setVisibility(View.GONE);
            }

            holder.checkBox.setChecked(wifiItem.selected);
            // A fresh listener is set on every bind because the row may be recycled. It captures
            // this position's item, so ticking the box updates the right item and adjusts
            // selectedCount by one.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wifiItem.selected = ((CheckBox) view).isChecked();
                    if(wifiItem.selected) {
                        selectedCount++;
                    }else {
                        selectedCount--;
                    }
                    updateSelectedCount();
                }
            });

            // Checkboxes are shown only in edit mode, which is why setEditable ends with a full
            // adapter refresh.
            if(editable) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }else {
                holder.checkBox.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches the row's child views so getView can rebind a recycled row without looking them
         * up again.
         */
        private class ViewHolder {
            private TextView ssidText;
            private TextView nicknameText;
            private CheckBox checkBox;
            private ImageView encryptionImg;
        }
    }
}
