package com.soldetra.soldetra.use;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.favoritewifi.ActivityFavoriteWifi;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the favourite Wi-Fi list, opened from the Me tab, lists favourites and removes each after confirming.
 */
public class FavoriteWifiTest extends UseBase {

    private static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView ssid = list.getChildAt(i).findViewById(R.id.tv_ssid);
            rows.add(ssid != null ? ssid.getText().toString() : "(empty)");
        }
        return rows;
    }

    private static void delete(RecyclerView list, int row, boolean confirm) {
        rows(list);
        list.getChildAt(row).findViewById(R.id.btn_delete).performClick();
        idle();
        click(lastDialog(), confirm ? R.id.btn_ok : R.id.btn_cancel);
    }

    @Test
    public void favouritesAreListedAndRemovedAfterConfirming() throws Exception {
        WifiHelper.WifiStore store = WifiHelper.getInstance(app).getWifiStore();
        store.setFavorite("HomeNet", true);
        store.setNick("HomeNet", "Home");
        store.setFavorite("CoffeeShop", false);
        store.setFavorite("Office", true);
        store.setFavorite("Library", true);

        MainActivity main = startMain();
        main.findViewById(R.id.group_my_favorite_wifi).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityFavoriteWifi.class.getName(), next.getComponent().getClassName());
        ActivityController<ActivityFavoriteWifi> controller = Robolectric.buildActivity(ActivityFavoriteWifi.class, next).setup();
        controller.recreate();
        ActivityFavoriteWifi screen = controller.get();
        idle();
        // A rotation keeps one list, not the restored one with a new one on top.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.fragment_container)).getChildCount());
        RecyclerView list = screen.findViewById(R.id.rv_favorite_wifi);
        assertEquals(listOf("HomeNet", "Office", "Library"), rows(list));
        assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.tv_nickname)).getText().toString());

        delete(list, 0, false);
        assertEquals(listOf("HomeNet", "Office", "Library"), rows(list));
        assertTrue(store.findWifi("HomeNet").isFavorite());

        delete(list, 0, true);
        assertEquals(listOf("Office", "Library"), rows(list));
        assertFalse(store.findWifi("HomeNet").isFavorite());

        // The new top row goes, not the row that stood at its index when the list was drawn.
        delete(list, 0, true);
        assertFalse(store.findWifi("Office").isFavorite());
        assertEquals(listOf("Library"), rows(list));

        delete(list, 0, true);
        assertEquals(listOf("(empty)"), rows(list));
    }

    private static List<String> listOf(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
