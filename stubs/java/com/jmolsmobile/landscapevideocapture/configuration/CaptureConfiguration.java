// Stand-in for LandscapeVideoCapture's CaptureConfiguration: size, bit rate and limits of a
// recording, passed to the capture screen as a Parcelable extra.
package com.jmolsmobile.landscapevideocapture.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations.CaptureQuality;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations.CaptureResolution;

public class CaptureConfiguration implements Parcelable {

    public static final int FRAME_RATE = 25;
    private static final int NO_LIMIT = -1;

    private int videoWidth;
    private int videoHeight;
    private int bitrate;
    private int maxDurationSecs = NO_LIMIT;
    private int maxFilesizeMb = NO_LIMIT;
    private boolean showTimer;
    private boolean allowFrontFacingCamera = true;

    public CaptureConfiguration() {
        this(CaptureResolution.RES_480P, CaptureQuality.MEDIUM, NO_LIMIT, NO_LIMIT, false, true);
    }

    /**
     * The resolution's width and height are read now; -1 for the duration (seconds) or the file
     * size (MB) means no limit.
     */
    public CaptureConfiguration(CaptureResolution resolution, CaptureQuality quality, int maxDurationSecs,
                                int maxFilesizeMb, boolean showTimer, boolean allowFrontFacingCamera) {
        videoWidth = resolution.width;
        videoHeight = resolution.height;
        // Bits per second from pixels per frame, frame rate and bits per pixel: RES_480P at MEDIUM
        // gives 640 × 480 × 25 × 0.05 = 384000.
        bitrate = (int) (videoWidth * videoHeight * FRAME_RATE * quality.bitsPerPixel);
        this.maxDurationSecs = maxDurationSecs;
        this.maxFilesizeMb = maxFilesizeMb;
        this.showTimer = showTimer;
        this.allowFrontFacingCamera = allowFrontFacingCamera;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoBitrate() {
        return bitrate;
    }

    public int getMaxCaptureDuration() {
        return maxDurationSecs;
    }

    public int getMaxCaptureFileSize() {
        return maxFilesizeMb;
    }

    public boolean getShowTimer() {
        return showTimer;
    }

    public boolean getAllowFrontFacingCamera() {
        return allowFrontFacingCamera;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these seven values back in this same order, so the two must
        // change together.
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        dest.writeInt(bitrate);
        dest.writeInt(maxDurationSecs);
        dest.writeInt(maxFilesizeMb);
        dest.writeByte((byte) (showTimer ? 1 : 0));
        dest.writeByte((byte) (allowFrontFacingCamera ? 1 : 0));
    }

    private CaptureConfiguration(Parcel in) {
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        bitrate = in.readInt();
        maxDurationSecs = in.readInt();
        maxFilesizeMb = in.readInt();
        showTimer = in.readByte() != 0;
        allowFrontFacingCamera = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CaptureConfiguration> CREATOR = new Parcelable.Creator<CaptureConfiguration>() {
        @Override
        public CaptureConfiguration createFromParcel(Parcel in) {
            return new CaptureConfiguration(in);
        }

        @Override
        public CaptureConfiguration[] newArray(int size) {
            return new CaptureConfiguration[size];
        }
    };
}
