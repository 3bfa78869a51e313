// Stand-in for com.xjf.repository.utils.AppInfo (a personal utility library): an app's package facts.
package com.xjf.repository.utils;

import android.graphics.drawable.Drawable;

public class AppInfo {

    private final String name;
    private final Drawable icon;
    private final String packageName;
    private final String packagePath;
    private final String versionName;
    private final int versionCode;
    private final boolean isSD;
    private final boolean isUser;

    public AppInfo(String name, Drawable icon, String packageName, String packagePath,
                   String versionName, int versionCode, boolean isSD, boolean isUser) {
        this.name = name;
        this.icon = icon;
        this.packageName = packageName;
        this.packagePath = packagePath;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.isSD = isSD;
        this.isUser = isUser;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
