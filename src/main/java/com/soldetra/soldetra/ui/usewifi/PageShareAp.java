/*
 * Shows a share screen for a Wi-Fi network. It displays a QR code built from the intent extras,
 * the network name, and controls that depend on the share type. Type 0 is the device's own access
 * point, with a password reveal toggle, a data section and a mobile-traffic baseline. Any other
 * type hides those and uses the network nickname as its title. onCreate reads every extra before
 * building the QR bitmap, because buildQrBitmap reads the fields that the extras fill. Click
 * listeners switch between the QR code and the shared-user list and handle closing.
 */
package com.soldetra.soldetra.ui.usewifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.temp.TempWifiManager;
import com.soldetra.soldetra.ui.wifishare.QrPayloadBuilder;
import com.soldetra.soldetra.util.FileUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class PageShareAp extends Activity {
    private List<Object> sharedUsers;
    private TextView sharedDataText;
    private TextView sharedTimeText;
    private TextView sharedListText;
    private TextView passwordText;
    private TextView titleText;
    private TextView ssidText;
    private boolean passwordShown;
    /**
     * These are static, so they outlive this activity. They are set only when a type 0 share is
     * opened with isFirstCreate, so later openings keep the first baseline.
     */
    public static long baselineTraffic;// initial mobile data traffic
    public static long baselineTime;// initial time
    private boolean listExpanded;
    private ListView sharedUserList;
    private ImageView qrCodeImage;
    private TempWifiManager tempWifiManager;
    private LinearLayout returnButton;
    private LinearLayout sharedListLayout;
    private LinearLayout closeLayout;
    private LinearLayout listLayout;
    private LinearLayout statisticLayout;
    private LinearLayout dataLayout;
    private RelativeLayout qrCodeLayout;
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Every check compares against 0, so any value other than 0 is treated as a common Wi-Fi
     * share.
     */
    private int shareType;// self ap:0, common wifi:1
    public static int defaultShareType = -1;
    private String ssid;
    private String bssid;
    private String password;
    //alias network
    private String nickname;
    /**
     * The initializer is overwritten in onCreate by the extra, which defaults to false when
     * absent.
     */
    public boolean permanentShare = true;
    public String userNickname;
    private Map<String, Object> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharewifi_page_share_net);
        Intent intent = getIntent();
        // A missing type extra gives 0, which selects the own-access-point mode.
        shareType = intent.getIntExtra("type", 0);
        ssid = intent.getStringExtra("share_ssid");
        bssid = intent.getStringExtra("share_bssid");
        password = intent.getStringExtra("share_pwd");
        nickname = intent.getStringExtra("share_nickname");
        permanentShare = intent.getBooleanExtra("isPermanentShareWifi", false);

        userNickname = intent.getStringExtra("userNick");
        qrCodeLayout = (RelativeLayout) findViewById(R.id.qrCodeLayout);
        qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code);
        sharedUserList = (ListView) findViewById(R.id.sharedUserListView);
        sharedListLayout = (LinearLayout) findViewById(R.id.showSharedListLayout);
        statisticLayout = (LinearLayout) findViewById(R.id.statisticLayout);
        listLayout = (LinearLayout) findViewById(R.id.listLayout);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        returnButton = (LinearLayout) findViewById(R.id.returnButton);
        titleText = (TextView) findViewById(R.id.shareNetTitle);
        sharedDataText = (TextView) findViewById(R.id.sharedDataTxt);
        sharedTimeText = (TextView) findViewById(R.id.sharedTimeTxt);
        sharedListText = (TextView) findViewById(R.id.sharedListTxt);
        passwordText = (TextView) findViewById(R.id.sharedPwdTxt);
        ssidText = (TextView) findViewById(R.id.tv_ssid);
        // buildQrBitmap returns null when building fails, which leaves the image empty.
        qrCodeImage.setImageBitmap(buildQrBitmap());

        if (shareType == 0) {
            dataLayout.setVisibility(View.VISIBLE);
        } else {
            dataLayout.setVisibility(View.GONE);
        }

        if (shareType == 0) {
            boolean isFirstCreate = getIntent().getBooleanExtra("isFirstCreate", false);
            if (isFirstCreate) {
                // The baseline is the sum of mobile received and sent bytes at the first creation.
                baselineTraffic = (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
                baselineTime = System.currentTimeMillis();
            }

            titleText.setText(R.string.title_share_ap_self_ap);
            ssidText.setText(ssid);

            // Each click flips passwordShown. When hidden, only the "show" label is shown; when
            // shown, the "hide" label is followed by the password.
            passwordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (passwordShown) {
                        passwordText.setText(R.string.btn_share_ap_show_password);
                    } else {
                        String text = getString(R.string.btn_share_ap_hide_password) + password;
                        passwordText.setText(text);
                    }
                    passwordShown = !passwordShown;
                }
            });

        } else {
            // INVISIBLE keeps the space of the password and statistics views, so the layout does
            // not shift.
            passwordText.setVisibility(View.INVISIBLE);
            statisticLayout.setVisibility(View.INVISIBLE);
            titleText.setText(R.string.title_share_ap_wifi);
            if (nickname != null && !nickname.equals("")) {
                ssidText.setText(nickname);
            } else {
                ssidText.setText(ssid);
            }

        }

        // Both toggles start collapsed or hidden; the click listeners read these flags only when
        // clicked.
        listExpanded = false;
        passwordShown = false;

        // Expanding shows the user list in place of the QR code, and collapsing does the reverse;
        // the label text follows the state.
        sharedListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listExpanded) {
                    listLayout.setVisibility(View.GONE);
                    qrCodeLayout.setVisibility(View.VISIBLE);
                    listExpanded = false;
                    sharedListText.setText(R.string.btn_share_ap_show_view_shared_user);
                } else {
                    listLayout.setVisibility(View.VISIBLE);
                    qrCodeLayout.setVisibility(View.GONE);
                    listExpanded = true;

                    sharedListText.setText(R.string.btn_share_ap_hide_view_shared_user);
                }
            }
        });

        closeLayout = (LinearLayout) findViewById(R.id.closeShareNetLayout);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 goes to stopShare, while other types just finish the activity.
                if (shareType == 0) {
                    stopShare();
                } else {
                    finish();
                }
            }
        });

        TextView closeShareNetTxt = (TextView) findViewById(R.id.tv_close_share_net);
        // The label matches what the close action does for this share type.
        closeShareNetTxt.setText(shareType == 0 ? getString(R.string.btn_share_ap_stop_share) : getString(R.string.label_share_ap_close_window));

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sharedUsers = new ArrayList<Object>();
        params = new HashMap<String, Object>();
        tempWifiManager = TempWifiManager.getInstance(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void stopShare() {
    }

    /**
     * Builds the QR payload. Type 0 always uses TYPE_MOBILE. Other types use TYPE_PERMANENT when
     * permanentShare is true and TYPE_TEMPORARY when it is false. The nickname sent is
     * userNickname from the "userNick" extra, not the network nickname. Any exception is printed
     * and null is returned.
     */
    public Bitmap buildQrBitmap() {
        Bitmap bitmap = null;
        try {
            QrPayloadBuilder.ShareInfo info = new QrPayloadBuilder.ShareInfo();
            info.ssid = this.ssid;
            info.bssid = this.bssid;
            info.password = this.password;
            info.nickname = this.userNickname;

            int type = QrPayloadBuilder.TYPE_PERMANENT;
            if (this.shareType == 0) {
                type = QrPayloadBuilder.TYPE_MOBILE;
            } else if (!this.permanentShare) {
                type = QrPayloadBuilder.TYPE_TEMPORARY;
            }

            info.type = type;

            // The payload string from QrPayloadBuilder is rendered into the bitmap by FileUtils.
            bitmap = FileUtils.createScreenQrCode(QrPayloadBuilder.toPayload(info));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
