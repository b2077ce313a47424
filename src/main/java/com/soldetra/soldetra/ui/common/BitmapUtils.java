/*
 * Static helpers that decode, downsample, scale, crop, round and save bitmaps and render QR codes.
 * Decoding runs in two passes: a bounds-only decode feeds calculateInSampleSize, then the real
 * decode uses that power-of-two sample, and the result is either stretched to the exact size
 * (resources) or center-cropped (files). Helpers that transform a bitmap recycle the one passed in
 * whenever they return a different object, so callers must not touch the input afterwards.
 */
package com.soldetra.soldetra.ui.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class BitmapUtils {

    /**
     * 计算图片的缩放值
     *
     * @param options   来自BitmapFactory.decodeResource()时设置过inJustDecodeBounds为true的Options，缓存了图片的原始尺寸
     * @param reqWidth  required width
     * @param reqHeight required height
     * @return sample size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: a 2000x1500 image requested at 500x500 has halves 1000 and 750; with sample 1
        // both exceed 500 so it becomes 2, then 750/2 = 375 is not above 500 and the loop stops,
        // decoding at 1000x750.
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Stays 1 when the image already fits both sides, so the decode keeps full resolution.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 对bitmap进行scale
     *
     * @param bitmap       源
     * @param requestWidth 最终的宽
     * @param reqHeight    最终的高
     * @param sampleSize   采样率
     * @return scaled bitmap
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int requestWidth, int reqHeight, int sampleSize) {
        //尝试将bitmap精确化为指定的宽高
        Bitmap shrinkBitmap = Bitmap.createScaledBitmap(bitmap, requestWidth, reqHeight, true);
        // The source is recycled only when a different object came back, so an unchanged bitmap
        // stays usable for the caller.
        if (bitmap != shrinkBitmap) {
            bitmap.recycle();
        }

        return shrinkBitmap;
    }

    /**
     * 加载资源中的位图
     *
     * @param res       Resources
     * @param resId     资源id
     * @param reqWidth  请求的宽度
     * @param reqHeight 请求的高度
     * @return 需要的Bitmap
     */
    public static Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 stores two bytes per pixel and has no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);

        if (bitmap != null) {
            // The sampled bitmap is stretched to exactly reqWidth x reqHeight, so the aspect ratio
            // is not kept.
            return scaleBitmap(bitmap, reqWidth, reqHeight, options.inSampleSize);
        } else {
            return null;
        }
    }

    /**
     * 把位图以JPEG格式保存为一个文件（文件已存在时不写入）
     *
     * @param b          要保存的位图
     * @param outputFile 文件路径
     * @return 保存失败时为false
     */
    public static boolean saveBitmap(Bitmap b, String outputFile) {
        File file = new File(outputFile);
        // An existing file is left untouched and still reported as success.
        if (!file.exists()) {
            try {
                file.createNewFile();
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                b.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    public static Bitmap decodeSquareFile(String path, int width) {
        return decodeFile(path, width, width);
    }

    /**
     * Unlike decodeResource, the result keeps the aspect ratio by center-cropping instead of
     * stretching.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null) {
            return centerCrop(bitmap, reqWidth, reqHeight);
        } else {
            return null;
        }
    }

    private static Bitmap centerCrop(Bitmap bitmap, int reqWidth, int reqHeight) {
        int sx = 0;
        int sy = 0;

        int width;
        int height;

        Bitmap cropBitmap = null;
        // Source is at least the request size on both sides. One side is scaled to the request and
        // the other is cut around its middle. reqWidth and reqHeight must be positive.
        if (bitmap.getWidth() >= reqWidth && bitmap.getHeight() >= reqHeight) {
            float ratioWidth = (float) bitmap.getWidth() / reqWidth;
            float ratioHeight = (float) bitmap.getHeight() / reqHeight;
            // The side with the smaller ratio is scaled to the request, so the other side stays at
            // least as long. Example: 1000x600 to 200x200 gives ratios 5 and 3, taking the else
            // branch: width 1000/3 = 333, height 200, sx = (333 - 200) / 2 = 66, then a 200x200
            // crop at (66, 0).
            if (ratioWidth < ratioHeight) {
                width = reqWidth;
                height = (int) (bitmap.getHeight() / ratioWidth);
                cropBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                sx = 0;
                sy = (height - reqHeight) / 2;
                // Clamps when rounding leaves the scaled side shorter than the request; the crop
                // height then shrinks to what exists.
                if (sy < 0) {
                    sy = 0;
                    reqHeight = height;
                }
            } else {
                width = (int) (bitmap.getWidth() / ratioHeight);
                height = reqHeight;
                cropBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                sx = (width - reqWidth) / 2;
                if (sx < 0) {
                    sx = 0;
                    reqWidth = width;
                }
                sy = 0;

            }
            // The full-size source is freed once the scaled copy exists; the crop below then
            // recycles that copy in turn.
            if(bitmap != cropBitmap) {
                bitmap.recycle();
            }
            bitmap = cropBitmap;
        } else {
            // Here the source is smaller than the request on some side and is not upscaled.
            // Example: 100x80 with request 200x200 gives ratios 2.0 and 2.5, so sWidth = 200/2.0 =
            // 100, sHeight = 80 and sx = 0: the crop covers about the whole source.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            int sWidth = 0;
            int sHeight = 0;
            float ratioWidth = (float) reqWidth / width;
            float ratioHeight = (float) reqHeight / height;
            if (ratioWidth < ratioHeight) {
                sWidth = (int) (reqWidth / ratioWidth);
                sHeight = height;
                sx = (sWidth - width) / 2;
            } else {
                sWidth = width;
                sHeight = (int) (reqHeight / ratioHeight);
                sx = 0;
                sy = (sHeight - height) / 2;
            }
            reqWidth = sWidth;
            reqHeight = sHeight;
        }
        // The identity check keeps the result alive if createBitmap handed back its own input.
        cropBitmap = Bitmap.createBitmap(bitmap, sx, sy, reqWidth, reqHeight);
        if (bitmap != cropBitmap) {
            bitmap.recycle();
        }

        return cropBitmap;
    }

    /**
     * Returns null when encoding throws a WriterException.
     */
    public static Bitmap createQrCode(String text, int size) {
        Bitmap qrCode = null;
        try {
            Hashtable<EncodeHintType, String> hashtable = new Hashtable<>();
            hashtable.put(EncodeHintType.CHARACTER_SET, "utf-8");//设置编码方式为utf-8
            BitMatrix bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hashtable);
            int width = bitMatrix.getWidth();
            int heghit = bitMatrix.getHeight();
            int[] pixels = new int[width * heghit];
            for (int y = 0; y < heghit; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black; unset entries stay 0, which is fully
                    // transparent rather than white.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xFF000000;
                    }
                }
            }

            qrCode = Bitmap.createBitmap(width, heghit, Bitmap.Config.ARGB_8888);
            // Stride equals width because pixels is filled row by row at index y * width + x.
            qrCode.setPixels(pixels, 0, width, 0, 0, width, heghit);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return qrCode;
    }

    // Avatar helpers. Like the helpers above, a method that hands back a new bitmap recycles the one passed in.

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
        // The radius is capped at half the shorter side; e.g. 100x60 with radius 50 gives r = 30,
        // turning the short ends into semicircles.
        float r = Math.min(radius, Math.min(width, height) / 2f);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The CLAMP shader paints the source inside the rounded rectangle; the corners outside
        // stay transparent in the ARGB_8888 output.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), r, r, paint);
        // Drawing has finished by this point, so the source is always recycled even though the
        // shader referenced it.
        bitmap.recycle();
        return output;
    }
}
