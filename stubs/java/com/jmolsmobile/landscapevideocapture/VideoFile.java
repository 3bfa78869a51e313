// Stand-in for the app's modified LandscapeVideoCapture VideoFile: the recording's output file.
// Given a folder it names a new file in it "video_<date and time>.mp4"; setFullPath sets it outright.
package com.jmolsmobile.landscapevideocapture;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoFile {

    private String fullPath;

    public VideoFile() {
    }

    public VideoFile(String directory) {
        File dir = directory != null ? new File(directory) : Environment.getExternalStorageDirectory();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, "video_" + stamp + ".mp4");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, "video_" + stamp + "_" + n + ".mp4");
        }
        fullPath = file.getAbsolutePath();
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() {
        return fullPath;
    }
}
