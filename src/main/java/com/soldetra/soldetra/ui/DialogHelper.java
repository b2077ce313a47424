/*
 * Shows cancellable progress dialogs that close themselves after a timeout. Each open dialog is
 * kept in a static map under an int id, so callers can later cancel or dismiss it by that id.
 * showProgressDialog registers the dialog and starts a sleeping thread. Cancelling by the button,
 * by the timeout or by cancelDialog goes through the dialog's cancel listener, which drops the map
 * entry and tells the ProgressListener.
 */
package com.soldetra.soldetra.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soldetra.release.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DialogHelper {

    /**
     * The UI thread and the timeout threads both use this map, hence the synchronized wrapper; an
     * id is present only while its dialog is open.
     */
    private static Map<Integer, Dialog> dialogs = Collections.synchronizedMap(new HashMap<Integer, Dialog>());
    private static int dialogIdCounter = 0;

    /**
     * Ids come from a rising counter and skip any id still in the map, so the first call returns
     * 1, the next 2, and so on.
     */
    private static synchronized int getId() {
        ++dialogIdCounter;
        while (dialogs.containsKey(dialogIdCounter)) {
            ++dialogIdCounter;
        }
        return dialogIdCounter;
    }

    public static int showProgressDialog(final Activity activity, String message, final long timeoutMs,
                                         final ProgressListener listener) {
        final int id = getId();
        final Dialog dialog = new Dialog(activity, R.style.U9DialogTheme);
        View progressView = LayoutInflater.from(activity).inflate(R.layout.common_alert_progress_dialog, null);
        TextView tvMessage = (TextView) progressView.findViewById(R.id.waitInfo);
        TextView btnCancel = (TextView) progressView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's onCancel runs from the OnCancelListener that cancel() triggers.
                dialog.cancel();
            }
        });
        tvMessage.setText(message);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The entry may already be gone if cancelDialog removed it first;
                // listener.onCancel is called either way.
                if (dialogs.containsKey(id)) {
                    try {
                        dialogs.remove(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // The dialog is registered before show() so the timeout thread and cancelDialog can find
        // it by id.
        dialogs.put(id, dialog);
        dialog.setContentView(progressView);
        dialog.show();

        // Cancel the dialog automatically once the timeout has passed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only ends the wait early; the check below still runs.
                    Thread.sleep(timeoutMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A dialog already cancelled or dismissed is out of the map, so a late timeout
                // does nothing.
                if (dialogs.containsKey(id)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On timeout the listener gets onTimeout first, then onCancel through
                            // the cancel listener that cancelDialog sets off.
                            if (listener != null) {
                                listener.onTimeout();
                            }
                            cancelDialog(id);
                        }
                    });
                }
            }
        }).start();
        return id;
    }

    /**
     * Returns true only when the id was open; any exception is swallowed and yields false.
     */
    public static boolean cancelDialog(int id) {
        try {
            if (dialogs.containsKey(id)) {
                dialogs.get(id).cancel();
                dialogs.remove(id);
                return true;
            }
        } catch (Exception e) { }
        return false;

    }

    /**
     * Unlike cancelDialog, dismiss() does not fire the cancel listener, so the ProgressListener
     * hears nothing.
     */
    public static boolean dismissDialog(int id) {
        try {
            if (dialogs.containsKey(id)) {
                dialogs.get(id).dismiss();
                dialogs.remove(id);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both callbacks run on the UI thread: onTimeout through runOnUiThread, and onCancel from the
     * dialog's cancel listener.
     */
    public interface ProgressListener {
        void onTimeout();

        void onCancel();
    }
}
