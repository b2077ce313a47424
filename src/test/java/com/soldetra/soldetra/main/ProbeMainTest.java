package com.soldetra.soldetra.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.ui.MainActivity;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class ProbeMainTest extends AppTest {

    @Test
    public void probe() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50),
                scan("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -60));
        MainActivity main = startMain();
        RecyclerView rec = main.findViewById(R.id.rv_recommend_wifi);
        RecyclerView near = main.findViewById(R.id.rv_nearby_wifi);
        System.out.println("rec=" + rec.getAdapter().getItemCount() + " near=" + near.getAdapter().getItemCount()
                + " recChildren=" + rec.getChildCount() + " nearChildren=" + near.getChildCount());
        System.out.println("info=" + ((TextView) main.findViewById(R.id.tv_status_without_wifi)).getText());
        rec.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rec.layout(0, 0, 720, 1280);
        System.out.println("recChildren=" + rec.getChildCount());
        for (int i = 0; i < rec.getChildCount(); i++) {
            View c = rec.getChildAt(i);
            TextView t = c.findViewById(R.id.tv_ssid);
            System.out.println(" child " + i + " " + (t == null ? c.getClass() : t.getText()));
        }
        rec.getChildAt(1).performClick();
        idle();
        System.out.println("tab=" + main.currentTab + " ssid=" + ((TextView) main.findViewById(R.id.tv_ssid)).getText()
                + " info=" + ((TextView) main.findViewById(R.id.tv_info)).getText());
        System.out.println("last enabled=" + shadowOf(wifi).getLastEnabledNetwork() + " configs=" + wifi.getConfiguredNetworks().size());
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        Thread.sleep(600);
        idle();
        System.out.println("after connect info=" + ((TextView) main.findViewById(R.id.tv_info)).getText());
    }
}
