package com.soldetra.soldetra.ui.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.soldetra.soldetra.util.AppUtils;

/**
 * Proxy class for operations which need special permissions and it would be different between
 *   different android os versions.
 */

public class PermissionUtils {

    /**
     * Below API 23 there is no runtime check, so this reports true.
     */
    @TargetApi(23)
    public static boolean canWriteSettings(Activity activity) {
        boolean result = true;
        if (AppUtils.getSdkVersion() >= 23) {
            result = Settings.System.canWrite(activity);
        }

        return result;
    }

    @TargetApi(23)
    public static Intent createWriteSettingsIntent(@NonNull Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens the page for this app rather than the general list.
        intent.setData(Uri.parse("package:" + context.getPackageName()));

        return intent;
    }

    @TargetApi(23)
    public static boolean hasReadSmsPermission(Activity activity) {
        // Below API 23 the permission is granted at install, so true is returned.
        boolean result = true;
        if (AppUtils.getSdkVersion() >= 23) {
            result = activity.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                    && activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
        }

        return result;
    }

    @TargetApi(23)
    public static void requestReadSmsPermission(Activity activity) {
        if (AppUtils.getSdkVersion() >= 23) {
            // Requests unless the system says a rationale should be shown, as it does after the
            // user has denied it once; a first-time ask sends the request.
            if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {

                // 110 is the request code that onRequestPermissionsResult receives.
                activity.requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                        110);
            }
        }
    }

    @Deprecated
    @TargetApi(23)
    public static void requestReadSmsPermissionForced(Activity activity) {
        // Asks regardless of rationale state, with the same request code 110.
        if (AppUtils.getSdkVersion() >= 23) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS},
                    110);
        }
    }
}
