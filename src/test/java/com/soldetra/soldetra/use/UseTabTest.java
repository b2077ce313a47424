package com.soldetra.soldetra.use;

import android.view.View;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UseTabTest extends AppTest {

    @Test
    public void probe() throws Exception {
        scanResults(scan("CoffeeShop", "00:11:22:33:44:01", "[ESS]", -50));
        MainActivity main = startMain();
        main.findViewById(R.id.tab_use_wifi).performClick();
        idle();
        System.out.println("cards: open=" + main.findViewById(R.id.cv_open_self_ap).getVisibility()
                + " progress=" + main.findViewById(R.id.group_connect_progress).getVisibility());
        connectedTo("CoffeeShop", "00:11:22:33:44:01", -50);
        Thread.sleep(1500);
        idle();
        System.out.println("cards: open=" + main.findViewById(R.id.cv_open_self_ap).getVisibility()
                + " progress=" + main.findViewById(R.id.group_connect_progress).getVisibility()
                + " state=" + ((TextView) main.findViewById(R.id.tv_current_state)).getText());
    }
}
