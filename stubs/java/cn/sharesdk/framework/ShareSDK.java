// Stand-in for the ShareSDK framework (cn.sharesdk.framework.ShareSDK): nothing to register with a
// vendor here; it keeps the application context.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context sContext;

    public static void initSDK(Context context) {
        sContext = context.getApplicationContext();
    }
}
