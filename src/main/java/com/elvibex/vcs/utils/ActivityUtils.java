/*
 * Static helpers that build an explicit Intent for an activity class, optionally attach a Bundle
 * and intent flags, and start it from the given context; the shorter overloads delegate to the two
 * full ones.
 */
package com.elvibex.vcs.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtils {
    /**
     * Activity跳转
     *
     * @param mContext
     * @param activityClass
     * @param bd
     * @param flags
     */
    public static void switchActivity(Context mContext, Class<?> activityClass, Bundle bd, int flags) {
        // Flags are set, not added, so they replace any flags on the new intent.
        Intent it = new Intent();
        it.setFlags(flags);
        it.setClass(mContext, activityClass);
        if (bd != null) {
            it.putExtras(bd);
        }
        mContext.startActivity(it);
    }

    public static void switchActivity(Context mContext, Class<?> activityClass, Bundle bd) {
        Intent it = new Intent();
        // With a null context this overload starts nothing.
        if (mContext != null) {
            it.setClass(mContext, activityClass);
            if (bd != null) {
                it.putExtras(bd);
            }
            mContext.startActivity(it);
        }
    }

    public static void switchActivity(Context mContext, Class<?> activityClass, int flags) {
        switchActivity(mContext, activityClass, null, flags);
    }

    public static void switchActivity(Context mContext, Class<?> activityClass) {
        switchActivity(mContext, activityClass, null);
    }
}
