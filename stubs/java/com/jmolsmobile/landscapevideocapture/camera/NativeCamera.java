// Stand-in for LandscapeVideoCapture's NativeCamera. The host has no camera device: this keeps only
// whether the (back or front) camera is open.
package com.jmolsmobile.landscapevideocapture.camera;

public class NativeCamera {

    private boolean open;
    private boolean front;

    public void openNativeCamera(boolean useFrontFacingCamera) {
        open = true;
        front = useFrontFacingCamera;
    }

    public void releaseNativeCamera() {
        open = false;
    }
}
