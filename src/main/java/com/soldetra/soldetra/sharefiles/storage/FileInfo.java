package com.soldetra.soldetra.sharefiles.storage;

/**
 * One entry of a shared folder; type is "dir" or "file".
 */
public class FileInfo {
    public String path;
    public String name;
    public String type;
    public long lastModified;
}
