// Stand-in for LandscapeVideoCapture's PredefinedCaptureConfigurations: frame sizes (width and
// height may be changed at run time) and quality levels.
package com.jmolsmobile.landscapevideocapture.configuration;

public class PredefinedCaptureConfigurations {

    public enum CaptureResolution {
        RES_480P(640, 480);

        public int width;
        public int height;

        CaptureResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum CaptureQuality {
        /** Video bits per pixel and frame. */
        MEDIUM(0.05f);

        public final float bitsPerPixel;

        CaptureQuality(float bitsPerPixel) {
            this.bitsPerPixel = bitsPerPixel;
        }
    }
}
