package com.soldetra.soldetra.sharefiles.manager;

import android.os.Handler;
import android.os.Looper;

import com.soldetra.soldetra.sharefiles.storage.FileInfo;
import com.soldetra.soldetra.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File operations behind the file server's listing, delete and zip requests.
 */
public class FileManager {
    /**
     * Message 4 tells a file screen that the shared files changed.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    private static final Set<String> zipping = Collections.synchronizedSet(new HashSet<String>());

    public static List<FileInfo> listFileInfos(String dirPath) {
        List<FileInfo> infos = new ArrayList<>();
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            for (File file : files) {
                FileInfo info = new FileInfo();
                info.path = file.getPath();
                info.name = file.getName();
                info.type = file.isDirectory() ? "dir" : "file";
                info.lastModified = file.lastModified();
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Deletes each path, folders with their content, and returns how many were deleted.
     */
    public static int deleteFiles(List<String> paths) {
        int count = 0;
        for (String path : paths) {
            if (FileUtils.deleteRecursively(path)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the files and folders into one zip; isZipping is true for zipPath meanwhile.
     */
    public static void zipFiles(List<String> paths, String zipPath) {
        zipping.add(zipPath);
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipPath));
            for (String path : paths) {
                File file = new File(path);
                addToZip(out, file, file.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            zipping.remove(zipPath);
        }
    }

    public static boolean isZipping(String zipPath) {
        return zipping.contains(zipPath);
    }

    private static void addToZip(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(out, child, name + "/" + child.getName());
                }
            }
        } else if (file.isFile()) {
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
