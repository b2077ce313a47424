package com.soldetra.soldetra.use;

import android.app.Dialog;
import android.view.View;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.temp.TempWifiStore;
import com.soldetra.soldetra.webauth.engine.AuthManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clears the singletons AppTest does not, and helpers for the dialogs these screens open.
 */
abstract class UseBase extends AppTest {

    @Before
    public void freshSingletons() throws Exception {
        setStatic(TempWifiStore.class, "instance", null);
        AuthManager.shutdown();
        AuthManager.authPassed = false;
        AuthManager.webLoginPending = false;
        AuthManager.webLoginShowing = false;
    }

    protected static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    protected static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
