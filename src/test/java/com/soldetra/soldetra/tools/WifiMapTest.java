package com.soldetra.soldetra.tools;

import android.Manifest;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.nativemethod.wifi.U9LocalWifi;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.usewifi.wifimap.FullScreenWifiMapFragment;
import com.soldetra.soldetra.ui.usewifi.wifimap.LocationHelper;
import com.soldetra.soldetra.ui.usewifi.wifimap.WifiLocationManager;
import com.soldetra.soldetra.ui.usewifi.wifimap.WifiMapFragment;
import com.soldetra.soldetra.wifi.WifiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 15: the Wi-Fi map, MainActivity's third page. The map SDK's location service can't be had here: with
 * location not granted it answers with an error location, and the map must carry on without a fix. A fix is
 * handed to the map's location helper as the SDK would; the walking route comes from the RouteStub stand-in.
 */
public class WifiMapTest extends AppTest {

    @Test
    public void mapPageShowsTheStoredWifiAndCarriesOnAfterAnErrorLocation() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiHelper helper = WifiHelper.getInstance(app);
        assertNotNull(WifiLocationManager.getInstance());
        U9LocalWifi library = new U9LocalWifi();
        library.setSsid("Library-Free");
        library.setAddress("Library");
        library.setLatitude(39.99);
        library.setLongitude(116.31);
        helper.getWifiStore().addWifi(library);
        helper.getWifiStore().saveWifiLocation("HomeNet", "00:11:22:33:44:02", 2, "Home street 1", 39.95, 116.35);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        idle();
        assertEquals(main.getString(R.string.title_main_wifi_map), ((TextView) main.findViewById(R.id.tv_title)).getText().toString());

        // Back on the map page, the preview asks for my location; the SDK answers with an error.
        controller.pause().resume();
        final AtomicBoolean answered = new AtomicBoolean();
        LocationHelper.getInstance().startLocation((success, point) -> answered.set(!success));
        waitFor("the SDK's error location", answered::get);
        idle();
        assertEquals("", ((TextView) main.findViewById(R.id.tv_address)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("北京"));

        // The full-screen map shows the stored Wi-Fi as markers.
        main.findViewById(R.id.ib_show_full).performClick();
        idle();
        View full = main.getFragmentContainer();
        assertEquals(View.VISIBLE, full.getVisibility());
        for (int i = 0; i < 3; i++) {
            full.findViewById(R.id.cv_zoom_out).performClick();
        }
        Set<String> titles = new HashSet<>();
        for (Marker marker : ((MapView) full.findViewById(R.id.wifiMap)).getMap().getMapScreenMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Library-Free") && titles.contains("HomeNet"));

        main.onBackPressed();
        idle();
        assertFalse(main.findViewById(R.id.cv_zoom_out).isShown());
    }

    @Test
    public void swipingToTheMapLocatesMeAndAMarkerShowsItsDistanceAndWalkingRoute() throws Exception {
        U9LocalWifi library = new U9LocalWifi();
        library.setSsid("Library-Free");
        library.setAddress("Library");
        library.setLatitude(39.99);
        library.setLongitude(116.31);
        WifiHelper.getInstance(app).getWifiStore().addWifi(library);

        MainActivity main = startMain();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        idle();
        // The map SDK's location client answers the map page's helper, later the full-screen map's, with a fix.
        AMapLocation here = new AMapLocation("gps");
        here.setLatitude(39.98);
        here.setLongitude(116.30);
        here.setAddress("Haidian");
        locate(main, WifiMapFragment.class, here);
        assertEquals(main.getString(R.string.label_map_current_address, "Haidian"),
                ((TextView) main.findViewById(R.id.tv_address)).getText().toString());
        main.findViewById(R.id.ib_show_full).performClick();
        idle();
        MapView map = main.getFragmentContainer().findViewById(R.id.wifiMap);
        locate(main, FullScreenWifiMapFragment.class, here);
        waitFor("the stored Wi-Fi's marker", () -> marker(map, "Library-Free") != null);
        Point at = map.getMap().getProjection().toScreenLocation(marker(map, "Library-Free").getPosition());
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
        // The SDK takes a tap once the double-tap time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        assertEquals("1.41km", ((TextView) map.findViewById(R.id.location_distance)).getText().toString());
        map.findViewById(R.id.text_walk_there).performClick();
        idle();
        assertNotNull(marker(map, "终点"));
    }

    private static void locate(MainActivity main, Class<?> page, AMapLocation fix) throws Exception {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                ((LocationHelper) field(field(fragment, "mapController"), "locationHelper")).onLocationChanged(fix);
            }
        }
        idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Marker marker(MapView map, String title) {
        for (Marker marker : map.getMap().getMapScreenMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }
}
