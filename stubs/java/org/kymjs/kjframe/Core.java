// Stand-in for KJFrameForAndroid's org.kymjs.kjframe.Core: holds the shared KJBitmap.
package org.kymjs.kjframe;

public class Core {

    private static KJBitmap sKJBitmap;

    public static synchronized KJBitmap getKJBitmap() {
        if (sKJBitmap == null) {
            sKJBitmap = new KJBitmap();
        }
        return sKJBitmap;
    }
}
