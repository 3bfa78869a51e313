/*
 * Two-state switch saved in AppConfig by constant name ("ON" or "OFF"), with helpers that turn a
 * checkbox state or a stored name into a constant.
 */
package com.elvibex.vcs.type;

import android.content.Context;
import android.text.TextUtils;

import com.elvibex.vcs.utils.AppConfig;

public enum SwitchType {
    OFF("关闭", 0), ON("开启", 1);
    private String value;
    private String desc;
    private int status;

    SwitchType(String desc, int status) {
        this.desc = desc;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public static boolean isSwitchOn(SwitchType switchType) {
        return ON.equals(switchType);
    }
    public static SwitchType byCheckedToObj(boolean isChecked){
        return isChecked? SwitchType.ON :SwitchType.OFF;
    }
    /**
     * Reads the only_wifi_upload setting; a missing or empty value is first saved as ON, so
     * uploads default to Wi-Fi only.
     */
    public static boolean isOnlyWifi(Context context) {
        String value = AppConfig.getInstance().getStringByKey("only_wifi_upload", SwitchType.ON.name());
        if (TextUtils.isEmpty(value)) {
            AppConfig.getInstance().save("only_wifi_upload", SwitchType.ON.name());
            value = SwitchType.ON.name();
        }
        SwitchType switchType = byValueToObj(value);
        return isSwitchOn(switchType);
    }
    /**
     * Unknown, empty or null names fall back to ON; matching is case-sensitive, so "OFF" gives OFF
     * but "off" gives ON.
     */
    public static SwitchType byValueToObj(String value){
        if(!TextUtils.isEmpty(value)){
        SwitchType[] types = SwitchType.values();
        for(SwitchType type:types){
            if(type.name().equals(value)){
                return type;
            }
        }
        }
        return SwitchType.ON;
    }
}
