/*
 * Runs a full-screen camera preview, decodes each preview frame with ZXing, and returns the first
 * text found. onCreate only sets up the SurfaceView and its callback. The camera is opened in
 * surfaceCreated once the surface exists, and releaseCamera frees it from surfaceDestroyed,
 * onPause or a failed open. onPreviewFrame hands each frame to decode, which tries the frame as
 * delivered and then turned by 90 degrees. The first hit sets mFinished and finishes with
 * RESULT_OK, while a camera error finishes with RESULT_CANCELED.
 */
package com.elvibex.vcs;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code or barcode from the camera's preview frames and returns its text as
 * MainActivity.QR_STRING, together with the MainActivity.ATTR_INDEX it was started with.
 */
public class ScanBarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScanBarcodeActivity";

    private Camera mCamera;
    /**
     * Index passed in by the caller and returned unchanged in the result; it is -1 when the
     * starting intent has none.
     */
    private int mAttrIndex;
    /**
     * Set once a code is read, so frames still queued before the camera is released don't set a
     * second result or call finish again.
     */
    private boolean mFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAttrIndex = getIntent().getIntExtra(MainActivity.ATTR_INDEX, -1);
        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The camera can only show a preview once the surface exists, so opening it waits for
        // surfaceCreated.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera = Camera.open();
            // Camera.open() returns null when the device has no back-facing camera; throwing sends
            // this case through the same cancel path as any other open error.
            if (mCamera == null) {
                throw new RuntimeException("no back camera");
            }
            mCamera.setDisplayOrientation(getDisplayOrientation());
            Camera.Parameters parameters = mCamera.getParameters();
            // Continuous focus is set only when the camera lists it, because setParameters rejects
            // an unsupported mode.
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "can't open the camera", e);
            // Releasing before finishing means a partly set-up camera isn't kept by the closing
            // activity.
            releaseCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here frees the camera as soon as the activity leaves the foreground;
        // releaseCamera does nothing if surfaceDestroyed already ran.
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mFinished || data == null) {
            return;
        }
        // The preview size is needed because the frame holds width*height luminance bytes laid out
        // in that size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            mFinished = true;
            Intent result = new Intent();
            result.putExtra(MainActivity.QR_STRING, text);
            result.putExtra(MainActivity.ATTR_INDEX, mAttrIndex);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Decodes one preview frame (NV21: the luminance plane comes first). The frame is also tried
     * turned by 90 degrees, because the camera delivers landscape frames and 1D barcodes only
     * read along their bars' normal.
     *
     * @return the code's text, or null when the frame holds none
     */
    public static String decode(byte[] data, int width, int height) {
        String text = decodeLuminance(data, width, height);
        if (text == null) {
            // Only the luminance plane (width*height bytes) is rotated; the chroma bytes that
            // follow it in data are not needed for decoding.
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Turns the image 90 degrees clockwise: source pixel (x, y) lands in row x,
                    // column height-1-y of an image that is height pixels wide. For a 4x2 frame,
                    // (0,0) goes to index 1 and (3,1) to index 6.
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            // Width and height swap because the rotated image is height pixels wide and width
            // pixels tall.
            text = decodeLuminance(rotated, height, width);
        }
        return text;
    }

    private static String decodeLuminance(byte[] data, int width, int height) {
        // The crop is the whole frame (left 0, top 0, full size) and is not mirrored; the source
        // reads only the first width*height bytes as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes the readers spend more time on each frame so that codes are found more
        // often.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (NotFoundException e) {
            // No code in this frame; onPreviewFrame returns and waits for the next one.
            return null;
        } finally {
            reader.reset();
        }
    }

    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Example: a sensor mounted at 90 degrees with the display at ROTATION_0 gives 90, and at
        // ROTATION_90 gives 0. Adding 360 keeps the value non-negative before the modulo, so 0 -
        // 270 + 360 gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed before stopping so no frame reaches onPreviewFrame for a
            // released camera; setting mCamera to null makes later calls do nothing.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
