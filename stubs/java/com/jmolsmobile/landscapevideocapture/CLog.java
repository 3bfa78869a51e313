// Stand-in for LandscapeVideoCapture's CLog: debug logging.
package com.jmolsmobile.landscapevideocapture;

import android.util.Log;

public class CLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
