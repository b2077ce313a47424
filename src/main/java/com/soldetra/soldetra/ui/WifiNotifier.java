/*
 * Keeps one ongoing status notification with id 100 that reports the app's network state. Each
 * notify method turns a connection event into title, text and subtext strings and passes them to
 * showNotification. showNotification remembers the last values and rebuilds only when one of them
 * changed, posting only while notificationsEnabled is true. The static state field, set by
 * setMainTarget and resetTargetAndNotify, chooses whether a tap opens MainActivity or Start. On
 * construction a sample notification template is inflated once to record title and content text
 * colors and sizes in static fields.
 */
package com.soldetra.soldetra.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.ResourceUtils;

public class WifiNotifier {

    /**
     * Global switch read by showNotification and refreshNotification; while false, their values
     * are still built and remembered but nothing is posted.
     */
    public static boolean notificationsEnabled = false;

    private NotificationManager notificationManager;
    private Context context;
    /**
     * They start empty, so the first call with non-empty strings counts as a change, and null
     * arguments to showNotification fall back to them.
     */
    private String lastTitle = "";
    private String lastText = "";
    private String lastSubText = "";

    /**
     * Static, so it is shared by every call to buildStateNotification: 0 makes a tap open
     * MainActivity, and any other value opens Start.
     */
    private static int state = 1;//0,main target,1 start target,

    private static WifiNotifier instance = null;

    /**
     * Filled by measureTextStyles; a contentTextColor of 0 means not yet measured, so the template
     * is inflated at most once per process unless measuring fails.
     */
    private static int contentTextColor = 0;
    private static int titleTextColor = 0;
    private static float contentTextSize = 0;
    private static float titleTextSize = 0;

    /**
     * Marker strings put into a sample notification so extractTextStyles can tell which TextView
     * holds the title and which holds the content.
     */
    private final String searchText = "SEARCH_TEXT";
    private final String searchTextTitle = "SEARCH_TEXT_TITLE";

    private WifiNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        measureTextStyles();
    }

    /**
     * Creates the single instance on first use; later calls ignore their context argument and keep
     * the first one.
     */
    public static synchronized WifiNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new WifiNotifier(context);
        }
        return instance;
    }

    /**
     * notify the connection's available web access.
     *
     * @param ssid       SSID
     * @param bssid      BSSID
     * @param resultCode Result of detection.
     */
    public void notifyWebResult(String ssid, String bssid, int resultCode) {
        // Codes not listed below leave subText empty. Example: resultCode 201 shows the maybe-fail
        // label, with ssid as the title and bssid as the text.
        String subText = "";
        if (0 == resultCode) {
            subText = context.getString(R.string.label_notify_web_ok);
        } else if (200 == resultCode) {
            subText = context.getString(R.string.label_connect_wifi_status_internet_exception);
        } else if (201 == resultCode) {
            subText = context.getString(R.string.label_notify_web_maybe_fail);
        } else if (3 == resultCode) {
            subText = context.getString(R.string.label_notify_web_need_auth);
        }
        showNotification(ssid, bssid, subText);
    }

    /**
     * 连接到Wi-Fi
     */
    public void notifyConnectedWifi(String ssid) {
        // 内容为SSID
        showNotification(context.getString(R.string.label_notify_connected_wifi) + ssid, ssid, null);
    }

    /**
     * 使用移动网络
     */
    public void notifyUsingMobileData() {
        // An empty subText replaces any earlier one, whereas null would keep it.
        showNotification(context.getString(R.string.label_notify_using_mobile_data),
                context.getString(R.string.label_notify_using_mobile_data),
                "");
    }

    /**
     * 无网络（长时间）
     */
    public void notifyNoNetwork() {
        showNotification(context.getString(R.string.label_notify_no_network),
                context.getString(R.string.label_notify_no_network),
                "");
    }

    /**
     * The SSID goes into the subtext slot, while title and text both carry the self-AP label.
     */
    public void notifyUsingSelfAp(String ssid) {
        showNotification(context.getString(R.string.label_notify_using_self_ap),
                context.getString(R.string.label_notify_using_self_ap),
                ssid);
    }

    /**
     * Shows the notification
     */
    private synchronized void showNotification(String title, String text, String subText) {
        // null keeps the previous value
        if (title == null) {
            title = lastTitle;
        }
        if (text == null) {
            text = lastText;
        }
        if (subText == null) {
            subText = lastSubText;
        }

        // Repeating the same three strings posts nothing; only a real change rebuilds the
        // notification.
        if (!title.equals(lastTitle)
                || !text.equals(lastText)
                || !subText.equals(lastSubText)) {
            // The three values fill the builder's ticker, title and text parameters, in that
            // order.
            Notification notification = buildStateNotification(
                    context,
                    context.getPackageName(),
                    title, text, subText);
            // The values are saved even when posting is disabled, so a later refreshNotification
            // shows them.
            lastTitle = title;
            lastText = text;
            lastSubText = subText;
            if (notificationsEnabled) {
                // Assigning the ongoing flag replaces any flags the builder set; the fixed id 100
                // makes each post replace the previous one.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                notificationManager.notify(100, notification);
            }
        }
    }

    /**
     * Refreshes the notification
     */
    public synchronized void refreshNotification() {
        // Reposts the remembered strings without the change check, so a new state value reaches
        // the tap target.
        Notification notification = buildStateNotification(
                context, context.getPackageName(), lastTitle, lastText, lastSubText);
        if (notificationsEnabled) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(100, notification);
        }
    }

    /**
     * Cancel the notification
     */
    public void cancelNotification() {
        // Removes only id 100; the remembered strings stay, so refreshNotification can post them
        // again.
        notificationManager.cancel(100);
    }

    /**
     * Cancels all the notifications of the application
     */
    public void cancelAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Affects only notifications built afterwards, since buildStateNotification reads state each
     * time.
     */
    public void setMainTarget() {
        state = 0;
    }

    public void resetTargetAndNotify() {
        // Posts at once through buildNotification, which always targets Start, and does not check
        // notificationsEnabled.
        state = 1;
        Notification notification = buildNotification(
                context,
                lastTitle, lastText, lastSubText);
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(100, notification);
    }

    /**
     * 开启一个刷新过的通知
     */
    public static Notification buildStateNotification(
            Context context, String appName,
            String ticker, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Request code 0 with FLAG_UPDATE_CURRENT updates a matching existing PendingIntent
        // instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                state == 0 ? new Intent(context, MainActivity.class)
                        : new Intent(context, Start.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon_logo_48)
                .setSmallIcon(getNotificationIcon())
                .setColor(ResourceUtils.getColor(context, R.color.color_primary))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pi);
        return builder.build();
    }

    /**
     * 创建一个新的通知，把我重新拉起来的那种。
     */
    public Notification buildNotification(Context context,
                                          String ticker, String title, String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        PendingIntent pi = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, Start.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon_logo_48)
                .setSmallIcon(getNotificationIcon())
                .setColor(ResourceUtils.getColor(context, R.color.color_primary))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pi);
        return builder.build();
    }

    /**
     * From Lollipop (API 21) on, the separate notification drawable is used; earlier versions
     * reuse the logo drawable.
     */
    private static int getNotificationIcon() {
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.logo_notification_small : R.drawable.icon_logo_48;
    }

    private void measureTextStyles() {
        // Measures only while no color is stored; any exception sets fixed fallback values and a
        // size of 11 instead.
        if (contentTextColor == 0) {
            try {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(searchTextTitle).setContentText(searchText);
                Notification notification = builder.build();
                LinearLayout group = new LinearLayout(context);
                // Inflates the default contentView into a throwaway LinearLayout so its TextViews
                // can be inspected.
                ViewGroup view = (ViewGroup) notification.contentView.apply(context, group);
                extractTextStyles(view);
                group.removeAllViews();
            } catch (Exception e) {
                titleTextColor = android.R.color.primary_text_dark;
                contentTextColor = android.R.color.secondary_text_dark;
                titleTextSize = 11;
                contentTextSize = 11;
            }
        }
    }

    /**
     * Depth-first walk over the inflated views. Nested groups are entered by recursion, and each
     * marker match stops the scan of the current group's remaining children.
     */
    private void extractTextStyles(ViewGroup group) {
        int size = group.getChildCount();
        for (int i = 0; i < size; i++) {
            if (group.getChildAt(i) instanceof TextView) {
                final TextView text = (TextView) group.getChildAt(i);
                final String t = text.getText().toString();
                if (searchTextTitle.equals(t)) {
                    titleTextColor = text.getTextColors().getDefaultColor();
                    titleTextSize = text.getTextSize();
                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    // Converts pixels to scaled pixels; for example, 48 px at a scaledDensity of
                    // 3.0 gives 16.
                    titleTextSize /= dm.scaledDensity;
                    break;
                } else if (searchText.equals(t)) {
                    contentTextColor = text.getTextColors().getDefaultColor();
                    contentTextSize = text.getTextSize();
                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    contentTextSize /= dm.scaledDensity;
                    break;
                }
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                extractTextStyles((ViewGroup) group.getChildAt(i));
            }
        }
    }

}
