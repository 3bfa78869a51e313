/*
 * Both public methods start from getActiveNetwork, which yields the active network only when it is
 * connected, so a network that is present but not connected counts as none. getNetWorkState only
 * separates wifi from everything else. checkNetworkType further splits non-wifi networks, first by
 * APN name and then by radio subtype.
 */
package com.elvibex.vcs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Network state of the device. Two codings are in use: getNetWorkState gives -1 none, 0 mobile,
 * 1 wifi; checkNetworkType gives 0 none, 1 WAP, 2 2G, 3 3G or faster, 4 wifi.
 */
public class NetUtils {

    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;

    private static final int TYPE_NONE = 0;
    private static final int TYPE_WAP = 1;
    private static final int TYPE_2G = 2;
    private static final int TYPE_3G = 3;
    private static final int TYPE_WIFI = 4;

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * -1 no connection, 0 mobile data, 1 wifi.
     */
    public static int getNetWorkState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Any connected type that is not wifi counts as mobile here, not only cellular data.
        return NETWORK_MOBILE;
    }

    /**
     * 0 no connection, 1 WAP, 2 2G, 3 3G or faster, 4 wifi.
     */
    public static int checkNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        String extra = info.getExtraInfo();
        // An extra-info name ending in "wap", checked case-insensitively, marks WAP before the
        // subtype is looked at; a null or empty extra skips this check.
        if (!TextUtils.isEmpty(extra) && extra.toLowerCase().endsWith("wap")) {
            return TYPE_WAP;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return TYPE_2G;
            // Any subtype not listed above, including unknown ones and newer radios, falls through
            // to TYPE_3G.
            default:
                return TYPE_3G;
        }
    }
}
