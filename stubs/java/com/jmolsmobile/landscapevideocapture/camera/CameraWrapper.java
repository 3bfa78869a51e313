// Stand-in for LandscapeVideoCapture's CameraWrapper: the camera together with the display rotation.
package com.jmolsmobile.landscapevideocapture.camera;

/**
 * The display rotation is stored but never read, so nothing here turns the preview.
 */
public class CameraWrapper {

    private final NativeCamera nativeCamera;
    private int displayRotation;

    public CameraWrapper(NativeCamera nativeCamera, int displayRotation) {
        this.nativeCamera = nativeCamera;
        this.displayRotation = displayRotation;
    }

    public void openCamera(boolean useFrontFacingCamera) {
        nativeCamera.openNativeCamera(useFrontFacingCamera);
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void releaseCamera() {
        nativeCamera.releaseNativeCamera();
    }
}
