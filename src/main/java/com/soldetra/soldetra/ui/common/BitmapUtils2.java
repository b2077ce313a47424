package com.soldetra.soldetra.ui.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.File;

/**
 * Avatar helpers. Like BitmapUtils, a method that hands back a new bitmap recycles the one passed in.
 */
public class BitmapUtils2 {

    /**
     * Null when the file is missing or cannot be decoded.
     */
    public static Bitmap decodeFile(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Scales the bitmap to size x size.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The bitmap with corners rounded by radius pixels; a circle when the radius is half the side or more.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float r = Math.min(radius, Math.min(width, height) / 2f);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
        bitmap.recycle();
        return output;
    }
}
