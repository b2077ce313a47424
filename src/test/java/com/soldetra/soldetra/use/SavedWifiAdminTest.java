package com.soldetra.soldetra.use;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.me.ActivityLocalWifiDetails;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.me.PageAdminLocalWifi;
import com.soldetra.soldetra.ui.me.PageWifiInfo;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the saved Wi-Fi admin from the Me tab: the list sorted by pinyin, multi-select delete, and the details page.
 */
public class SavedWifiAdminTest extends UseBase {

    private WifiHelper.WifiStore store;

    private void save(String ssid, boolean secured) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(secured ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(config);
    }

    private static List<String> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_ssid)).getText().toString());
        }
        return rows;
    }

    private PageAdminLocalWifi openFromMeTab() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.group_my_wifi).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PageAdminLocalWifi.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(PageAdminLocalWifi.class, next).setup().get();
    }

    private ActivityLocalWifiDetails openDetails(String ssid) throws Exception {
        PageAdminLocalWifi page = openFromMeTab();
        final ListView list = page.findViewById(R.id.listview_localwifi);
        waitFor("the saved network", () -> rows(list).contains(ssid));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ssid, next.getStringExtra("SSID"));
        return Robolectric.buildActivity(ActivityLocalWifiDetails.class, next).setup().get();
    }

    @Test
    public void savedNetworksAreSortedByPinyinAndDeletedTogether() throws Exception {
        for (String ssid : new String[]{"zoo", "咖啡馆", "Apple", "北大", "cafe"}) {
            save(ssid, !ssid.equals("cafe"));
        }
        final PageAdminLocalWifi page = openFromMeTab();
        final ListView list = page.findViewById(R.id.listview_localwifi);
        final List<String> ascending = Arrays.asList("Apple", "北大", "cafe", "咖啡馆", "zoo");
        waitFor("pinyin order", () -> ascending.equals(rows(list)));

        page.findViewById(R.id.sortLayout).performClick();
        assertTrue(shown(page.findViewById(R.id.sortKindLayout)));
        page.findViewById(R.id.nameSortLayout).performClick();
        final List<String> descending = Arrays.asList("zoo", "咖啡馆", "cafe", "北大", "Apple");
        waitFor("reversed order", () -> descending.equals(rows(list)));
        assertFalse(shown(page.findViewById(R.id.sortKindLayout)));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        idle();
        assertTrue(shown(page.findViewById(R.id.deleteLayout)));
        assertEquals(page.getString(R.string.label_edit_wifi_select_num, 1), ((TextView) page.findViewById(R.id.selectNumText)).getText().toString());
        list.performItemClick(list.getChildAt(3), 3, 3);
        idle();
        assertEquals(page.getString(R.string.label_edit_wifi_select_num, 2), ((TextView) page.findViewById(R.id.selectNumText)).getText().toString());
        rows(list);
        assertTrue(((CheckBox) list.getChildAt(3).findViewById(R.id.cb_selected)).isChecked());
        page.findViewById(R.id.deleteLayout).performClick();
        click(lastDialog(), R.id.btn_ok);
        assertEquals(Arrays.asList("zoo", "cafe", "Apple"), rows(list));
        assertNull(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("北大"));
        assertNull(WifiHelper.getInstance(app).getWifiStore().findNativeWifi("咖啡馆"));
        assertFalse(shown(page.findViewById(R.id.deleteLayout)));
    }

    @Test
    public void detailsEditNicknameFavouriteAndForget() throws Exception {
        save("HomeNet", true);
        ActivityLocalWifiDetails details = openDetails("HomeNet");
        assertEquals(details.getString(R.string.label_wifi_info_password), ((TextView) details.findViewById(R.id.tv_web_login_type)).getText().toString());
        assertFalse(shown(details.findViewById(R.id.group_edit_web_login_info)));

        details.findViewById(R.id.group_nickname).performClick();
        Dialog nick = lastDialog();
        ((EditText) nick.findViewById(R.id.nickEdit)).setText("Home");
        click(nick, R.id.btn_ok);
        assertEquals("Home", ((TextView) details.findViewById(R.id.tv_nickname)).getText().toString());
        details.findViewById(R.id.group_favorite).performClick();
        store = WifiHelper.getInstance(app).getWifiStore();
        assertEquals("Home", store.findRemark("HomeNet"));
        assertTrue(store.findWifi("HomeNet").isFavorite());

        details.findViewById(R.id.btn_forget_wifi).performClick();
        assertTrue(details.isFinishing());
        assertNull(store.findNativeWifi("HomeNet"));
    }

    @Test
    public void detailsOfANetworkForgottenMeanwhileStillTakeTheFavourite() throws Exception {
        save("HomeNet", true);
        PageAdminLocalWifi page = openFromMeTab();
        final ListView list = page.findViewById(R.id.listview_localwifi);
        waitFor("the saved network", () -> rows(list).contains("HomeNet"));
        // The system forgets the network while its row is still listed.
        wifi.removeNetwork(wifi.getConfiguredNetworks().get(0).networkId);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityLocalWifiDetails details = Robolectric.buildActivity(ActivityLocalWifiDetails.class, shadowOf(page).getNextStartedActivity()).setup().get();

        details.findViewById(R.id.group_nickname).performClick();
        details.findViewById(R.id.group_favorite).performClick();
        assertTrue(WifiHelper.getInstance(app).getWifiStore().findWifi("HomeNet").isFavorite());
    }

    @Test
    public void campusWebLoginInfoIsSavedFromItsDetails() throws Exception {
        save("Wireless PKU", false);
        ActivityLocalWifiDetails details = openDetails("Wireless PKU");
        details.findViewById(R.id.group_edit_web_login_info).performClick();
        idle();
        ((EditText) details.findViewById(R.id.et_account)).setText("2001234567");
        ((EditText) details.findViewById(R.id.et_password)).setText("secret");
        details.findViewById(R.id.btn_save).performClick();
        idle();
        details.findViewById(R.id.group_edit_web_login_info).performClick();
        idle();
        assertEquals("2001234567", ((EditText) details.findViewById(R.id.et_account)).getText().toString());
        assertEquals("secret", ((EditText) details.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void aPublicNetworkOpensItsInfoPage() throws Exception {
        save("Library", false);
        U9LocalWifi library = new U9LocalWifi();
        library.setSsid("Library");
        library.setRemark("City library");
        WifiHelper.getInstance(app).getWifiStore().addWifi(library);
        PageAdminLocalWifi page = openFromMeTab();
        final ListView list = page.findViewById(R.id.listview_localwifi);
        waitFor("the saved network", () -> rows(list).contains("Library"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        PageWifiInfo info = Robolectric.buildActivity(PageWifiInfo.class, started.intent).setup().get();
        assertEquals("City library", ((TextView) info.findViewById(R.id.nickText)).getText().toString());
        CheckBox autoConnect = info.findViewById(R.id.autoConnectButton);
        assertTrue(autoConnect.isChecked());
        autoConnect.performClick();
        info.findViewById(R.id.saveButton).performClick();
        assertTrue(info.isFinishing());
        assertEquals(1, shadowOf(info).getResultCode());
        assertFalse(WifiHelper.getInstance(app).getWifiStore().isAvailable("Library"));
    }
}
