// Stand-in for Tencent Bugly's CrashReport: the real SDK reports crashes to its vendor's servers,
// which nothing here may contact, so this only remembers that it was initialised.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static boolean sInitialised;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        sInitialised = true;
    }
}
