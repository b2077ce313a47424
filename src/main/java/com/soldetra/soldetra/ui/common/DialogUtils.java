/*
 * Static helpers that show the app's permission, update and confirm dialogs, mostly built on
 * U9Dialog, plus one plain progress dialog kept in a static field. Each U9Dialog is shown before
 * any setter runs, because its views are bound in onCreate, which show() triggers; setting text
 * earlier would hit null fields. Button handlers open settings screens, run the version check or
 * start the APK download, and dismiss the dialog.
 */
package com.soldetra.soldetra.ui.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldetra.release.R;
import com.soldetra.soldetra.net.UpdateChecker;
import com.soldetra.soldetra.ui.DialogHelper;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.util.FileUtils;
import com.soldetra.soldetra.util.VersionManager;

public class DialogUtils {
    /**
     * Holds only the latest progress dialog; each showProgressDialog call overwrites it, so
     * dismissProgressDialog reaches only the newest one.
     */
    private static Dialog progressDialog;

    public static void showWifiScanDenied(final Context context) {
        final U9Dialog dialog = new U9Dialog(context);
        dialog.show();

        dialog.setMessage(context.getString(R.string.label_permission_request_wifi_scan_denied));
        dialog.setOkButton(R.string.btn_common_i_known, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismisses first, then sends the user to this app's settings page.
                AppUtils.openAppSettings(context);
            }
        });

        dialog.setCancelable(true);
    }

    public static void showCameraDenied(final Context context) {
        final U9Dialog dialog = new U9Dialog(context);
        dialog.show();

        dialog.setMessage(context.getString(R.string.label_permission_request_camera_denied));
        dialog.setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openAppSettings(context);
                // Only an Activity context can be finished; any other context just gets the
                // settings screen.
                if(context instanceof Activity) {
                    ((Activity)context).finish();
                }
            }
        });

        // Not cancelable, so back presses and outside taps do nothing; the OK button is the only
        // way out.
        dialog.setCancelable(false);
    }

    public static void showUpdateDialog(final Context context) {
        final U9Dialog dialog = new U9Dialog(context);
        dialog.show();

        dialog.setMessage(context.getString(R.string.msg_version_has_new));
        dialog.setOkButton(R.string.btn_version_update_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts unconditionally, so this dialog must be built with an Activity context or
                // the click throws ClassCastException.
                final Activity activity = (Activity)context;
                // The progress dialog times out after 10000 ms; the timeout toast is posted with
                // runOnUiThread so it is shown from the UI thread.
                int dialogId = DialogHelper.showProgressDialog(activity, context.getString(R.string.msg_version_update_connecting), 10000L, new DialogHelper.ProgressListener() {
                            @Override
                            public void onTimeout() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, context.getString(R.string.msg_common_connect_failed), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }
                        });

                VersionManager.getInstance()
                        .checkVersionChangeLog(activity);

                // Dismissed right after checkVersionChangeLog returns, so the progress dialog
                // stays up only while that call runs.
                DialogHelper.dismissDialog(dialogId);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);

        dialog.setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public static void showConfirmDialog(final Activity activity, String title, String message) {
        final U9Dialog.U9DialogBuilder builder = new U9Dialog.U9DialogBuilder(activity);

        // OK deletes any earlier downloaded APK before starting a fresh download, then closes the
        // dialog.
        builder.setTitle(title).setMessage(message).setOkButton(R.string.btn_common_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.deleteDownloadedApk();
                UpdateChecker.getInstance().startDownload(activity);
                builder.dismiss();
            }
        }).setCancelButton(R.string.btn_common_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        // getDialog builds and shows the dialog; the builder keeps it, which the button handlers
        // need for dismiss().
        builder.getDialog();
    }

    public static void showProgressDialog(Activity activity, long timeout) {
        progressDialog = new Dialog(activity, R.style.U9DialogTheme);
        View view = LayoutInflater.from(activity).inflate(R.layout.common_alert_progress_dialog, null);

        TextView waitInfo = (TextView) view.findViewById(R.id.waitInfo);
        waitInfo.setText(R.string.label_common_downloading);
        progressDialog.setContentView(view);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // The null check covers calls before any show; the field is never cleared, so a later call
        // dismisses the same dialog again.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    /**
     * ACTION_MANAGE_WRITE_SETTINGS exists from API 23, so callers must check the SDK level first.
     */
    @TargetApi(23)
    public static void showWriteSettingsDialog(final Activity activity, final int requestCode) {
        final U9Dialog dialog = new U9Dialog(activity);
        dialog.show();

        dialog.setMessage(activity.getString(R.string.label_permission_request_system_write));
        dialog.setOkButton(R.string.btn_permission_goto_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings page for this app only.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // The outcome comes back to the activity's onActivityResult under the given
                // requestCode.
                activity.startActivityForResult(intent, requestCode);
                dialog.dismiss();
            }
        });

        dialog.setCancelable(true);
    }
}
