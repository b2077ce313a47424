package com.soldetra.soldetra.sharefiles.storage;

import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

/**
 * Folders of the built-in file server. tempPath holds the zips made for download and is deleted
 * whenever the server stops, so it is a folder of its own.
 */
public class FilePaths {
    public static String diskRootPath = MyBaseFragmentActivity.dataDir + "disk";
    public static String tempPath = MyBaseFragmentActivity.dataDir + "share_temp/";
}
