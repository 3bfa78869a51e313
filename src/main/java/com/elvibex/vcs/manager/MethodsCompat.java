package com.elvibex.vcs.manager;

import android.content.Context;

import java.io.File;

/**
 * Calls that differ between SDK versions; CacheManager uses them only on SDK 8 and higher.
 */
public class MethodsCompat {

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
