package com.elvibex.vcs.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.math.BigDecimal;

/**
 * Measures and clears the app's cache folders.
 */
public class DataCleanManager {

    /** Folder of the app's key/value cache (ACache) inside the cache dir: it holds the session, not a cache. */
    private static final String KEEP_DIR = "ACache";

    /**
     * Total size in bytes of the files under file; 0 for a missing file.
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * A byte count as text with two decimals: "512Byte", "1.50KB", "2.25MB", "1.00GB", "1.00TB".
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return (long) size + "Byte";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = kiloByte;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }

    /**
     * Deletes the contents of the internal and external cache dirs and of each extra path.
     */
    public static void cleanApplicationData(Context context, String... filepath) {
        cleanInternalCache(context);
        cleanExternalCache(context);
        if (filepath != null) {
            for (String path : filepath) {
                if (!TextUtils.isEmpty(path)) {
                    deleteContents(new File(path));
                }
            }
        }
    }

    private static void cleanInternalCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!KEEP_DIR.equals(file.getName())) {
                    delete(file);
                }
            }
        }
    }

    private static void cleanExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(MethodsCompat.getExternalCacheDir(context));
        }
    }

    private static void deleteContents(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            deleteContents(file);
        }
        file.delete();
    }
}
