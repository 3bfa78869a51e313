package com.elvibex.vcs.host;

import com.elvibex.vcs.ffmpeg.FFmpegKit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host part: the native ffmpeg library behind FFmpegKit can't be had here, so the same command line runs
 * with Debian's ffmpeg.
 */
@Implements(FFmpegKit.class)
public class ShadowFFmpegKit {
    @Implementation
    protected int ffmpegCommand(int argc, String[] argv) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-loglevel", "error"));
        for (int i = 1; i < argc; i++) {
            if (!argv[i].isEmpty()) {
                cmd.add(argv[i]);
            }
        }
        try {
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "ffmpegkit.log")).start();
            return process.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }
}
