package com.elvibex.vcs.ffmpeg;

import android.util.Log;

/**
 * JNI wrapper of the native ffmpeg library: runs one ffmpeg command line, given as its argument
 * vector ("ffmpeg", "-i", input, ..., output), and returns ffmpeg's exit code (0 on success).
 * isWork is set by the callers while a command runs, so only one runs at a time.
 */
public class FFmpegKit {

    private static final String TAG = "FFmpegKit";

    public static boolean isWork = false;

    static {
        // A device without the library still loads this class; ffmpegCommand then fails with
        // UnsatisfiedLinkError.
        // libffmpeg holds ffmpeg itself, libffmpegkit the JNI entry point that links to it.
        for (String library : new String[]{"ffmpeg", "ffmpegkit"}) {
            try {
                System.loadLibrary(library);
            } catch (Throwable e) {
                Log.w(TAG, "native library " + library + " not loaded: " + e);
            }
        }
    }

    public native int ffmpegCommand(int argc, String[] argv);
}
