// Stand-in for KJFrameForAndroid's image loader org.kymjs.kjframe.KJBitmap. The app loads no images
// through it; its disk cache is the folder <sd card>/KJLibrary/cache.
package org.kymjs.kjframe;

import org.kymjs.kjframe.utils.FileUtils;

import java.io.File;

public class KJBitmap {

    /**
     * Empties the disk cache folder.
     */
    public void cleanCache() {
        deleteContents(new File(FileUtils.getSDCardPath() + File.separator + "KJLibrary/cache"));
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteContents(f);
            }
            f.delete();
        }
    }
}
