/*
 * Shows an untitled dialog holding a QR code drawn from a text, with an OK button that dismisses
 * it. The text can be given before or after the view exists: before onCreate it is only stored and
 * onCreate renders it, and afterwards setQrText renders at once. The dialog owns the bitmap and
 * recycles it when the window detaches.
 */
package com.soldetra.soldetra.ui.usewifi.cache;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;

public class GuestWifiQrDialog extends Dialog implements View.OnClickListener {
    private Bitmap qrBitmap;
    private String qrText;
    private ImageView qrImageView;

    public GuestWifiQrDialog(Context context) {
        this(context, R.style.U9DialogTheme);
    }

    public GuestWifiQrDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.window_guest_wifi_qrcode);

        findViewById(R.id.btn_ok).setOnClickListener(this);

        qrImageView = (ImageView) findViewById(R.id.iv_qr_code);
        // Renders only when text was set before creation and nothing has been drawn yet; with no
        // text the image view stays empty.
        if (qrText != null && qrBitmap == null) {
            qrBitmap = createQrBitmap(qrText);
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
            qrBitmap = null;
            // The text is cleared along with the bitmap, so after detaching nothing is drawn again
            // until setQrText is called.
            qrText = null;
            qrImageView.setImageBitmap(null);
        }

        super.onDetachedFromWindow();
    }

    public void setQrText(String text) {
        qrText = text;
        // Before onCreate the image view is null, so only the text is kept for onCreate to render.
        if (qrImageView != null) {
            if (qrBitmap != null && !qrBitmap.isRecycled()) {
                qrBitmap.recycle();
                qrBitmap = null;
            }
            qrBitmap = createQrBitmap(qrText);
            qrImageView.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    private Bitmap createQrBitmap(String text) {
        // Asks for a size of 240 dp, converted to pixels for this display.
        return BitmapUtils.createQrCode(text, DisplayUtils.dp2px(240));
    }
}
