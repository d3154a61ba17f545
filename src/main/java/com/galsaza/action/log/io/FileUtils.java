package com.galsaza.action.log.io;

import java.io.File;

/**
 * Deletes log files and folders.
 */
public class FileUtils {

    /**
     * Deletes the file, or the folder with everything in it. True when nothing is left there.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return path == null || path.isEmpty() || deleteFile(new File(path));
    }
}
