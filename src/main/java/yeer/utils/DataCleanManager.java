package yeer.utils;

import java.io.File;

public class DataCleanManager {
    /**
     * Deletes everything inside dir, nested folders included; dir itself stays. A missing dir is
     * left as it is.
     */
    public static void deleteFilesByDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteFilesByDirectory(f);
            // Runs after the recursion, so a folder is empty when deleted; failed deletes are
            // ignored.
            f.delete();
        }
    }
}
