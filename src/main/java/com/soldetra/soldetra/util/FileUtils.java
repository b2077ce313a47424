package com.soldetra.soldetra.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.soldetra.soldetra.ui.MyApplication;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;
import com.soldetra.soldetra.ui.common.BitmapUtils;
import com.soldetra.soldetra.ui.common.DisplayUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static file helpers. Failures are printed and reported through the return value.
 */
public class FileUtils {

    public static boolean ensureDirectory(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * The whole file as UTF-8 text, null when it is missing or cannot be read.
     */
    public static String readTextFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtil.copyStream(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Replaces the file with the UTF-8 text, creating its folder when needed.
     */
    public static boolean writeTextFile(String path, String content) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            ensureDirectory(file.getParent());
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeStringToStream(out, content);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtil.closeQuietly(out);
        }
    }

    /**
     * Writes the text as UTF-8 and flushes; the caller closes the stream.
     */
    public static void writeStringToStream(OutputStream out, String content) throws IOException {
        out.write(content.getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Deletes a file or a folder with all it holds. True when nothing is left.
     */
    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Copies srcFile to dir + newName (dir ends with a separator), replacing any file there.
     */
    public static boolean copyFileToDir(String srcFile, String dir, String newName) {
        ensureDirectory(dir);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dir + newName);
            IoUtil.copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
        }
    }

    public static boolean renameFile(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static String getApkPath(Context context) {
        return context.getApplicationInfo().sourceDir;
    }

    /**
     * A readable file path for a picked file. Content that is not a plain file is copied into the cache folder.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
            out = new FileOutputStream(file);
            IoUtil.copyStream(in, out);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
        }
    }

    /**
     * A QR code of the text, half as wide as the shorter side of the screen. Null on failure.
     */
    public static Bitmap createScreenQrCode(String text) {
        Point size = DisplayUtils.getScreenSize(MyApplication.getAppContext());
        return BitmapUtils.createQrCode(text, Math.min(size.x, size.y) / 2);
    }

    /**
     * The intent that installs the apk, null when the file is missing. From Android 7 the file is
     * handed out through the FileProvider "[package].fileprovider".
     */
    public static Intent createInstallIntent(String apkPath) {
        File file = new File(apkPath);
        if (!file.exists()) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = MyApplication.getAppContext();
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Deletes the apk an earlier update download left, so the next download keeps its name.
     */
    public static void deleteDownloadedApk() {
        new File(MyBaseFragmentActivity.dataDir + "soldetra.apk").delete();
    }
}
