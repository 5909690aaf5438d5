/*
 * Small file helpers: they create directories or an empty file when absent, open permissions to
 * everyone, and delete a whole tree.
 */
package cn.m4399.operate.support.persist;

import java.io.File;
import java.io.IOException;

public final class SdkFileIO {

    public static boolean mkdirsIfNeed(String dir) {
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean touchIfNeed(String path) {
        File file = new File(path);
        try {
            // Returns true when anything already exists at the path. Otherwise the parent
            // directories are made first, then the file.
            return file.exists() || (mkdirsIfNeed(file.getParent()) && file.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes the file readable and writable by everyone (e.g. the system download manager).
     */
    public static void chmod(String path) {
        File file = new File(path);
        // Passing false as the second argument grants the permission to all users, not only the
        // owner.
        file.setReadable(true, false);
        file.setWritable(true, false);
    }

    public static void rm(String path) {
        rmR(new File(path));
    }

    public static void rmR(File file) {
        // Works depth first, because delete() fails on a non-empty directory, so children go
        // before their directory. listFiles() is null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                rmR(child);
            }
        }
        file.delete();
    }
}
