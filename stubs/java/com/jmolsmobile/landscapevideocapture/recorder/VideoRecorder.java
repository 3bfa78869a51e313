// Stand-in for the app's modified LandscapeVideoCapture VideoRecorder (camera + MediaRecorder).
// The host has no camera: the recorder keeps the recording state and calls back as a recorder
// does, and on stop writes a real H.264/AAC video of the recorded length (a test pattern and a
// tone) to the output file by running the system's ffmpeg. The length is measured with
// SystemClock.uptimeMillis(), the clock the capture screen's timer uses.
package com.jmolsmobile.landscapevideocapture.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.jmolsmobile.landscapevideocapture.CLog;
import com.jmolsmobile.landscapevideocapture.VideoFile;
import com.jmolsmobile.landscapevideocapture.camera.CameraWrapper;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VideoRecorder {

    private static final String TAG = "VideoRecorder";

    private final VideoRecorderInterface recorderInterface;
    private final CaptureConfiguration captureConfiguration;
    private final VideoFile videoFile;
    private final CameraWrapper cameraWrapper;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean frontFacing;
    private boolean recording;
    private boolean released;
    private long startMillis;

    private final Runnable maxDurationReached = new Runnable() {
        @Override
        public void run() {
            stopRecording("Capture stopped - the maximum duration was reached");
        }
    };

    /**
     * Opens the camera for the preview surface; the context is the activity showing it.
     */
    public VideoRecorder(VideoRecorderInterface recorderInterface, CaptureConfiguration captureConfiguration,
                         VideoFile videoFile, CameraWrapper cameraWrapper, SurfaceView previewSurface,
                         boolean useFrontFacingCamera, Context context) {
        this.recorderInterface = recorderInterface;
        this.captureConfiguration = captureConfiguration;
        this.videoFile = videoFile;
        this.cameraWrapper = cameraWrapper;
        this.frontFacing = useFrontFacingCamera;
        cameraWrapper.openCamera(useFrontFacingCamera);
    }

    public boolean isRecording() {
        return recording;
    }

    public void toggleRecording() throws AlreadyUsedException {
        if (released) {
            throw new AlreadyUsedException();
        }
        if (recording) {
            stopRecording(null);
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        if (videoFile.getFullPath() == null) {
            recorderInterface.onRecordingFailed("No output file");
            return;
        }
        File parent = new File(videoFile.getFullPath()).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        recording = true;
        startMillis = SystemClock.uptimeMillis();
        if (captureConfiguration.getMaxCaptureDuration() > 0) {
            handler.postDelayed(maxDurationReached, captureConfiguration.getMaxCaptureDuration() * 1000L);
        }
        recorderInterface.onRecordingStarted();
    }

    /**
     * Finishes the file, then reports onRecordingSuccess and onRecordingStopped(message), or
     * onRecordingFailed when the file can't be written.
     */
    public void stopRecording(String message) {
        if (!recording) {
            return;
        }
        handler.removeCallbacks(maxDurationReached);
        recording = false;
        long millis = SystemClock.uptimeMillis() - startMillis;
        try {
            writeVideo(new File(videoFile.getFullPath()), millis);
        } catch (IOException e) {
            CLog.d(TAG, "Writing the video failed: " + e.getMessage());
            recorderInterface.onRecordingFailed("Unable to write the video: " + e.getMessage());
            return;
        }
        recorderInterface.onRecordingSuccess();
        recorderInterface.onRecordingStopped(message);
    }

    /**
     * Stops without keeping the take and without callbacks.
     */
    public void giveUpRecord() {
        handler.removeCallbacks(maxDurationReached);
        recording = false;
    }

    /**
     * Switches to the front or back camera; width and height are the screen's, rotation the display's.
     */
    public void reopenCamera(boolean useFrontFacingCamera, int width, int height, int rotation) {
        if (released) {
            return;
        }
        cameraWrapper.releaseCamera();
        cameraWrapper.setDisplayRotation(rotation);
        cameraWrapper.openCamera(useFrontFacingCamera);
        frontFacing = useFrontFacingCamera;
    }

    public void releaseAllResources() {
        handler.removeCallbacks(maxDurationReached);
        recording = false;
        cameraWrapper.releaseCamera();
        released = true;
    }

    private void writeVideo(File out, long millis) throws IOException {
        int width = captureConfiguration.getVideoWidth() & ~1;
        int height = captureConfiguration.getVideoHeight() & ~1;
        String seconds = String.format(Locale.US, "%.3f", Math.max(millis, 40L) / 1000.0);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", (frontFacing ? "testsrc2" : "testsrc") + "=size=" + width + "x" + height
                        + ":rate=" + CaptureConfiguration.FRAME_RATE,
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                // a keyframe each second, as a phone's recorder puts them
                "-t", seconds, "-c:v", "libx264", "-preset", "ultrafast", "-g", String.valueOf(CaptureConfiguration.FRAME_RATE),
                "-b:v", String.valueOf(captureConfiguration.getVideoBitrate()), "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "64k", "-movflags", "+faststart"));
        if (captureConfiguration.getMaxCaptureFileSize() > 0) {
            cmd.add("-fs");
            cmd.add(String.valueOf(captureConfiguration.getMaxCaptureFileSize() * 1024L * 1024L));
        }
        cmd.add(out.getAbsolutePath());
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            throw new IOException("interrupted");
        }
        if (exit != 0 || !out.isFile()) {
            throw new IOException("ffmpeg exited with " + exit + ": " + output.toString().trim());
        }
    }
}
