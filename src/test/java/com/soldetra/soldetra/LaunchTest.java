package com.soldetra.soldetra;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MainActivity;
import com.soldetra.soldetra.ui.Start;
import com.soldetra.stubs.BackendStub;
import com.soldetra.stubs.PortalStub;
import com.soldetra.stubs.SpeedStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1, and the app's start command (see README): a first run from the launcher activity through the splash, the
 * intro pager and its agreement into the main screen with the host's Wi-Fi list, with the stand-ins running.
 * Each screen it reaches is saved as a PNG under target/screens/ and its path printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    private final BackendStub backend = new BackendStub(new File("target/stub-uploads"));
    private final PortalStub portal = new PortalStub();
    private final SpeedStub speed = new SpeedStub();

    @After
    public void stopStubs() {
        backend.stop();
        portal.stop();
        speed.stop();
    }

    @Test
    public void firstRunGoesThroughTheIntroIntoTheMainScreen() throws Exception {
        pointAt(backend.start(0), BACKEND);
        pointAt(portal.start(0), "http://test.portal.example/", "https://its.pku.edu.cn");
        pointAt(speed.start(0), "http://gdown.baidu.com/", "http://dldir1.qq.com/");
        app.getSharedPreferences("InstallInfo", Context.MODE_PRIVATE).edit().clear().commit();
        // A first run: nothing granted yet.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));

        ActivityController<Start> first = Robolectric.buildActivity(Start.class).create();
        // Launched again while the splash shows: the second instance closes at once, and the first goes on.
        ActivityController<Start> again = Robolectric.buildActivity(Start.class);
        shadowOf(again.get()).setIsTaskRoot(false);
        again.create().destroy();
        Start start = first.start().postCreate(null).resume().visible().get();
        screenshot(start.getWindow().getDecorView(), "1-splash");
        Thread.sleep(1900);
        idle();
        ViewPager pager = start.findViewById(R.id.splashPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        screenshot(start.getWindow().getDecorView(), "2-intro");
        pager.setCurrentItem(1, false);
        idle();
        View enter = start.findViewById(R.id.group_start);
        ((CheckBox) start.findViewById(R.id.cb_agree)).setChecked(false);
        assertFalse(enter.isEnabled());
        start.findViewById(R.id.tv_agreement).performClick();
        idle();
        DialogFragment agreement = (DialogFragment) start.getSupportFragmentManager().findFragmentByTag("Agreement");
        screenshot(agreement.getDialog().getWindow().getDecorView(), "3-agreement");
        agreement.dismiss();
        idle();
        ((CheckBox) start.findViewById(R.id.cb_agree)).setChecked(true);
        enter.performClick();
        idle();
        // The app asks for what it needs, and the user allows it.
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        start.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        RecyclerView nearby = main.findViewById(R.id.rv_nearby_wifi);
        assertTrue(nearby.getAdapter().getItemCount() > 0);
        screenshot(main.getWindow().getDecorView(), "4-main");
        DrawerLayout drawer = main.findViewById(R.id.group_root);
        drawer.openDrawer(Gravity.START, false);
        idle();
        screenshot(main.getWindow().getDecorView(), "5-me");
    }

    private static void screenshot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
