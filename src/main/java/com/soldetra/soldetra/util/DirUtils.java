package com.soldetra.soldetra.util;

public class DirUtils {

    public static boolean ensureDirectory(String dir) {
        return FileUtils.ensureDirectory(dir);
    }
}
