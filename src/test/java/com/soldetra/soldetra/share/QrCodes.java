package com.soldetra.soldetra.share;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

/** QR codes as the app shows them (bitmaps) and as the camera delivers them (NV21 preview frames). */
final class QrCodes {

    private QrCodes() {
    }

    /** Reads the text of a QR bitmap the app drew (black modules on transparent, shown over white). */
    static String read(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] >>> 24) > 127 ? 0xFF000000 : 0xFFFFFFFF;
        }
        RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A camera preview frame (NV21) of the given size showing the QR code of text on white. */
    static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) * 4 / 5;
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + side && y >= top && y < top + side
                        && matrix.get(x - left, y - top);
                nv21[y * width + x] = (byte) (dark ? 16 : 235);
            }
        }
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }
}
