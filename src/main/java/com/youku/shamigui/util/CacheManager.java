/*
 * Measures and empties the app's external cache directory, keeping the last measured size in a
 * static field. GetCacheSize measures on first use and then returns the stored figure, while
 * Refresh measures again. Clean deletes files but leaves the stored figure alone, so call Refresh
 * after it to get the new size.
 */
package com.youku.shamigui.util;

import com.youku.shamigui.modules.profile.BaseApplication;

import java.io.File;

public class CacheManager {

    /**
     * -1 means not measured yet; real sizes are 0 or more.
     */
    private static long cacheSize = -1L;

    public static long GetCacheSize() {
        if(cacheSize == -1) {
            return Refresh();
        } else {
            return cacheSize;
        }
    }

    public static long Refresh() {
        File cache = BaseApplication.getInstance().getExternalCacheDir();
        cacheSize = getDirSize(cache);
        return cacheSize;
    }

    public static void Clean() {
        File cache = BaseApplication.getInstance().getExternalCacheDir();
        if (cache != null)
            deleteDir(cache);
    }

    /**
     * A missing path (or none, when external storage is unavailable) counts as 0 bytes and a
     * plain file counts as its own length.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            return dir.length();
        }
        long result = 0;
        File[] children = dir.listFiles();
        for (File child : children) {
            result += getDirSize(child);
        }
        return result;
    }

    /**
     * Children are deleted depth-first because File.delete removes a directory only when it is
     * empty; the cache directory itself is deleted last.
     */
    private static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                deleteDir(file);
            }
        }
        dir.delete();
    }
}
