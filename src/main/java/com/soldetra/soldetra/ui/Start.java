/*
 * Runs the launch screen: it shows a channel tag, places the bottom logo above the navigation bar
 * and may draw a downloaded splash image. After a fixed pause it either opens the intro pager
 * (when the stored lastVersion is below 604) or goes on to enterApp. A background thread picks the
 * branch and sends message 6 or 5 to a static StartHandler, which calls back into the activity on
 * the main thread through a weak reference. enterApp cycles through rationale, system request and
 * settings dialogs until both checked permissions are held. It then stores 604 as lastVersion and
 * starts MainActivity.
 */
package com.soldetra.soldetra.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;
import com.soldetra.soldetra.ui.common.U9Dialog;
import com.soldetra.soldetra.ui.onboarding.AgreementDialogFragment;
import com.soldetra.soldetra.ui.onboarding.SplashPagerAdapter;
import com.soldetra.soldetra.ui.widget.IndicatorView;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.SplashManager;
import com.soldetra.soldetra.wifi.WifiHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class Start extends MyBaseFragmentActivity {
    /**
     * Used both for requestPermissions and for the settings screen's startActivityForResult, so
     * either return path ends in enterApp.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    /**
     * Static so the delay thread can reach it; onDestroy clears it only for the instance that
     * created it.
     */
    private static Handler handler;

    private ViewPager viewPager;
    private IndicatorView indicatorView;
    /**
     * Set after the first system request, so later refusals with no rationale lead to the settings
     * dialog instead of a second request.
     */
    private boolean permissionsRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An instance that is not the root of its task finishes at once and does none of the setup
        // below.
        if (!isTaskRoot()) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page_start);
        ImageView ivTag = findById(R.id.iv_tag);
        String channel = AppUtils.getChannel(this);
        if (!TextUtils.isEmpty(channel)) {
            // Only the q360 channel changes the tag image; the other listed channels and any
            // unlisted one keep the layout's default.
            switch (channel) {
                case "q360":
                    ivTag.setImageResource(R.drawable.img_loading_tag_360_black);
                    break;
                case "huawei":
                    break;
                case "meizu":
                    break;
                case "soldetra":
                    break;
            }
        }

        ImageView ivLogoBottom = findById(R.id.iv_logo_bottom);
        int navigationBarHeight = DisplayUtils.getNavigationBarHeight(this);
        // Any failure here, such as layout params of another type, leaves the margin set by the
        // layout.
        try {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivLogoBottom.getLayoutParams();
            // Example: if dp2px(72) gives 216 px and the navigation bar is 126 px tall, the margin
            // becomes 90 px; a bar taller than 72 dp gives a negative margin.
            layoutParams.bottomMargin = DisplayUtils.dp2px(72) - navigationBarHeight;
            ivLogoBottom.setLayoutParams(layoutParams);
            ivLogoBottom.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (SplashManager.isSplashActive()) {
            String splashPath = SplashManager.getSplashFilePath();
            // A stored path with no file behind it leaves the default background.
            if (new File(splashPath).exists()) {
                ImageView ivBackground = (ImageView) findViewById(R.id.iv_background);
                try {
                    // The image is decoded for the full screen width and for the screen height
                    // less 120 dp.
                    Bitmap bitmap = BitmapUtils.decodeFile(splashPath, DisplayUtils.getScreenSize(this).x,
                            DisplayUtils.getScreenSize(this).y - DisplayUtils.dp2px(120));
                    if (bitmap != null) {
                        ivBackground.setImageBitmap(bitmap);
                    }
                    String bgColor = SplashManager.getSplashBgColor();
                    if (!TextUtils.isEmpty(bgColor)) {
                        try {
                            // A colour string that Color.parseColor rejects throws and is ignored,
                            // leaving the background unchanged.
                            ivBackground.setBackgroundColor(Color.parseColor(bgColor));
                        } catch (Exception e) {
                            //not a valid hex color.
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        WifiHelper.getInstance(this).startScan();
        loaded = false;
        initialized = false;
        // Each onCreate that gets this far replaces the static handler with one tied to this
        // instance.
        handler = new StartHandler(this);
        // After a short delay, show the intro pager to new installs or enter the app directly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The pause runs off the main thread, so the launch screen keeps drawing while
                    // it waits.
                    Thread.sleep(1688);
                } catch (Exception e) {
                }
                // A null handler means onDestroy ran during the pause, so no message is sent.
                if (handler != null) {
                    int lastVersion = getSharedPreferences("InstallInfo", MODE_PRIVATE)
                            .getInt("lastVersion", 0);
                    // 604 is the value enterApp stores, so the pager is chosen on every launch
                    // until enterApp has once reached MainActivity with permissions granted.
                    if (lastVersion < 604) {
                        handler.sendEmptyMessage(6);
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // A second instance that finished at once leaves the first one's handler alone.
        if (handler != null && ((StartHandler) handler).activityRef.get() == this) {
            // Drops any pending 5 or 6 message so it cannot reach this destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the app settings screen re-runs enterApp, which checks again what was
        // granted there.
        if (requestCode == REQUEST_PERMISSIONS) {
            enterApp();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
            if (requestCode == REQUEST_PERMISSIONS) {
                // The grant results are not read; enterApp asks the system for the current state
                // instead.
                enterApp();
            }
        }
    }

    public void showAgreement() {
        AgreementDialogFragment.newInstance().show(getSupportFragmentManager(), "Agreement");
    }

    /**
     * Enters MainActivity only when hasAllPermissions holds. Otherwise it shows the rationale
     * dialog if the system asks for one, else the system request the first time, and after that
     * the dialog that points to app settings.
     */
    public void enterApp() {
        if (hasAllPermissions()) {
            // Save application version
            final SharedPreferences sp = getSharedPreferences("InstallInfo",
                    MODE_PRIVATE);
            // The stored value is only raised to 604 and never lowers a larger one.
            int lastVersion = sp.getInt("lastVersion", 0);
            if (lastVersion < 604) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("lastVersion", 604);
                editor.apply();
            }

            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            // Finishing here takes Start off the back stack, so Back from MainActivity does not
            // return to the launch screen.
            finish();
        } else {
            if (shouldShowPermissionRationale()) {
                showPermissionRationaleDialog();
            } else if (!permissionsRequested) {
                permissionsRequested = true;
                requestRequiredPermissions();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }


    /**
     * Reached from message 6 in place of enterApp; it shows the intro pager together with its
     * indicator.
     */
    private void initSplashPager() {
        viewPager = (ViewPager) findViewById(R.id.splashPager);
        viewPager.setVisibility(View.VISIBLE);
        SplashPagerAdapter pagerAdapter = new SplashPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        findById(R.id.group_indicator).setVisibility(View.VISIBLE);
        indicatorView = (IndicatorView) findViewById(R.id.indicator);
        indicatorView.setViewPager(viewPager);
        indicatorView.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (position == viewPager.getChildCount() - 1) {
                    indicatorView.setVisibility(View.INVISIBLE);
                } else {
                    indicatorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @TargetApi(23)
    private boolean hasAllPermissions() {
        // Before API 23 permissions are granted at install, so this returns true.
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
            // Only these two of the four requested permissions decide whether the app is entered.
            boolean result = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            return result;
        }
        return true;
    }

    @TargetApi(23)
    private boolean shouldShowPermissionRationale() {
        if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.M) {
            // shouldShowRequestPermissionRationale is false both for a permission never requested
            // and after "don't ask again"; enterApp tells the two apart by whether it has asked.
            return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                    (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        return false;
    }

    /**
     * The dialog is not cancelable, so the user must either grant access or exit; exiting finishes
     * Start without entering the app.
     */
    private void showPermissionRationaleDialog() {
        final U9Dialog dialog = new U9Dialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.label_permission_request_start_permissions));
        dialog.setOkButton(R.string.btn_permission_access, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the system request without setting permissionsRequested.
                requestRequiredPermissions();
                dialog.dismiss();
            }
        });
        dialog.setCancelButton(R.string.btn_start_no_permission_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
    }

    @TargetApi(23)
    private void requestRequiredPermissions() {
        // Read storage and coarse location are asked for alongside the two that hasAllPermissions
        // checks.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    private void showPermissionDeniedDialog() {
        final U9Dialog dialog = new U9Dialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.label_permission_request_start_permissions_denied));
        dialog.setOkButton(R.string.btn_permission_goto_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings; the result comes back to
                // onActivityResult under REQUEST_PERMISSIONS.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_PERMISSIONS);
                dialog.dismiss();
            }
        });
        dialog.setCancelButton(R.string.btn_start_no_permission_exit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelable(false);
    }

    /**
     * Holds the activity weakly so the static field does not keep a finished Start alive; it is
     * created in onCreate, so its messages are handled on the main thread.
     */
    private static class StartHandler extends Handler {
        private WeakReference<Start> activityRef;

        StartHandler(Start activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Start activity = activityRef.get();
            if (activity != null) {
                // 6 opens the intro pager and 5 goes to enterApp; other codes are ignored.
                switch (msg.what) {
                    case 6:
                        activity.initSplashPager();
                        break;
                    case 5:
                        activity.enterApp();
                        break;
                    default:
                }
            }
        }
    }
}
