package com.soldetra.soldetra.ui;

import android.app.Application;
import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.soldetra.soldetra.account.UserManager;

public class MyApplication extends Application {
    private static Context appContext;
    private MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The map SDKs refuse to work until the privacy notice is reported as shown and agreed.
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getUserName() {
        return UserManager.getInstance().getNick();
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
