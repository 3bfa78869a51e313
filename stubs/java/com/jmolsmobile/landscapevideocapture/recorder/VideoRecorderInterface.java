// Stand-in for LandscapeVideoCapture's VideoRecorderInterface: what the recorder reports.
package com.jmolsmobile.landscapevideocapture.recorder;

public interface VideoRecorderInterface {

    void onRecordingStopped(String message);

    void onRecordingStarted();

    void onRecordingSuccess();

    void onRecordingFailed(String message);
}
