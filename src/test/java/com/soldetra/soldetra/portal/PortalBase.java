package com.soldetra.soldetra.portal;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.WifiNotifier;
import com.soldetra.soldetra.ui.common.AppPrefs;
import com.soldetra.soldetra.ui.usewifi.cache.LoginDialog;
import com.soldetra.soldetra.webauth.engine.AuthManager;
import com.soldetra.stubs.PortalStub;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The portal stand-in started for each test and the app pointed at it; the app's singletons start afresh with this
 * test's host, and the guides are already read.
 */
abstract class PortalBase extends AppTest {

    protected PortalStub portal;
    protected String base;

    @Before
    public void startPortal() throws Exception {
        AuthManager.shutdown();
        AuthManager.authPassed = false;
        setStatic(AppPrefs.class, "instance", null);
        setStatic(WifiNotifier.class, "instance", null);
        setStatic(LoginDialog.class, "instance", null);
        File[] saved = new File(MyBaseFragmentActivity.htmlDir).listFiles(); // login records of earlier tests
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        portal = new PortalStub();
        base = portal.start(0);
        pointAt(base, "http://test.portal.example/");
        pointAt(base.substring(0, base.length() - 1), "https://its.pku.edu.cn");
        AppPrefs.getInstance().setNetworkManageIntroRead(true);
        AppPrefs.getInstance().setWebLoginIntroRead(true);
        AppPrefs.getInstance().setFavoriteWifiIntroRead(true);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }
}
