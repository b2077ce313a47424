package com.soldetra.soldetra.ui.common;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.soldetra.soldetra.ui.MyApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Lazily created singleton that fails fast when the application context is not yet available.
 */
public class FileUtils {

    private static FileUtils instance;
    private Context mContext;

    public static FileUtils getInstance() {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Throws here rather than later, so getInstance must not run before MyApplication has its
     * context.
     */
    private FileUtils() {
        mContext = MyApplication.getAppContext();
        if (mContext == null) {
            throw new NullPointerException("The application context is null.");
        }
    }

    public static String getCacheDirPath() {
        Context context = MyApplication.getAppContext();
        // Returns an empty string instead of throwing when there is no application context.
        return context != null ? context.getCacheDir().getAbsolutePath() : "";
    }

    public static boolean isValidFileName(String fileName) {
        // Non-empty names only; any of \ / : * ? " < > | rejects the name.
        return fileName.matches("[^\\\\\\/:\\*\\?\\\"<>\\|]+");
    }

    public static String getCopyName(String filePath) {
        return makeUniquePath(filePath, " - 副本");
    }

    /**
     * Returns the path unchanged if nothing exists there. Otherwise the postfix goes before the
     * last dot of the file name (at its end if it has none), then " (n)" counts up from 1 until
     * the path is free. Example: with "a.txt" and "a - 副本.txt" both present, the result is
     * "a - 副本 (1).txt".
     */
    public static String makeUniquePath(String path, String postfix) {

        File file = new File(path);
        if (!file.exists()) return path;

        String ex = "";
        if (path.lastIndexOf(".") > path.lastIndexOf(File.separator)) {
            ex = path.substring(path.lastIndexOf("."));
            path = path.substring(0, path.lastIndexOf("."));
        }

        StringBuilder sb = new StringBuilder(path);
        sb.append(postfix);

        int cnt = 0;
        file = new File(sb.toString() + ex);
        while (file.exists()) {
            ++cnt;
            file = new File(sb + indexSuffix(cnt) + ex);
        }

        if (cnt == 0) {
            path = sb.append(ex).toString();
        } else {
            path = sb.append(indexSuffix(cnt)).append(ex).toString();
        }

        return path;
    }

    private static String indexSuffix(int index) {
        return " (" + index + ")";
    }

    /**
     * Lets the media store index a newly received file.
     */
    public void addDatabaseIndex(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }

    /**
     * Maps an extension without its dot to a type code.
     */
    static Map<String, Integer> fileTypes = new HashMap<>();


    static {
        fileTypes.put("doc", 4);
        fileTypes.put("docx", 4);

        fileTypes.put("ppt", 5);
        fileTypes.put("pptx", 5);

        fileTypes.put("xls", 6);
        fileTypes.put("xlsx", 6);

        fileTypes.put("txt", 8);
        fileTypes.put("pdf", 7);

    }
}
