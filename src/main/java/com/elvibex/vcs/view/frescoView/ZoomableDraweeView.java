/*
 * Keeps one Matrix as the only zoom state. The pinch detector and the double tap change it through
 * zoomBy, and scrolling changes it with postTranslate; every change ends in limitTranslation and
 * invalidate. onDraw concatenates the matrix onto the canvas before the Drawee draws. The scale is
 * read back from the matrix's X scale entry, where 1 means unzoomed. onTouchEvent feeds every
 * event to both detectors and then decides whether the parent may intercept.
 */
package com.elvibex.vcs.view.frescoView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchyInflater;
import com.facebook.drawee.view.DraweeView;

/**
 * Drawee view that zooms its image with a pinch or a double tap and pans it while zoomed. The
 * zoom is a Matrix applied to the whole drawing. A single tap (one that is not part of a double
 * tap) goes to the tap listener's onSingleTapUp.
 */
public class ZoomableDraweeView extends DraweeView<GenericDraweeHierarchy> {

    /**
     * Zoom stays between 1x and 3x; a double tap on an unzoomed image goes to 2x.
     */
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused so that touches and draws do not allocate.
     */
    private final float[] mValues = new float[9];
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mTapListener;

    public ZoomableDraweeView(Context context) {
        super(context);
        init(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        if (attrs != null) {
            GenericDraweeHierarchyInflater.updateBuilder(builder, context, attrs);
        }
        setHierarchy(builder.build());

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onDown must return true for the detector to go on reporting scrolls and taps for
                // the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout has passed, so a double tap never
                // reaches the tap listener's onSingleTapUp.
                return mTapListener != null && mTapListener.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Acts as a toggle: a zoomed image resets to the identity matrix, and an unzoomed
                // one zooms to 2x around the tap point.
                if (getScale() > 1f) {
                    mMatrix.reset();
                    invalidate();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While unzoomed, scrolls are not handled and the drag is left to the parent.
                if (getScale() <= 1f) {
                    return false;
                }
                // The distances run from the current point back to the previous one, so negating
                // them moves the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                limitTranslation();
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mTapListener != null) {
                    mTapListener.onLongPress(e);
                }
            }
        });
    }

    public void setTapListener(GestureDetector.SimpleOnGestureListener tapListener) {
        mTapListener = tapListener;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // Clamps the resulting scale, then applies only the ratio around the focus point, e.g. at
        // 2.5 a pinch factor of 1.6 targets 4, which clamps to 3, so postScale uses 3 / 2.5 = 1.2.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mMatrix.postScale(target / scale, target / scale, focusX, focusY);
        limitTranslation();
        invalidate();
    }

    /**
     * Keeps the zoomed drawing covering the view, so no empty border is panned into sight.
     */
    private void limitTranslation() {
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        // E.g. with a view width of 1000 at scale 2, the drawing is 2000 wide, so the X
        // translation is held in [-1000, 0]; at scale 1 that range collapses to exactly 0.
        float minX = getWidth() - getWidth() * scale;
        float minY = getHeight() - getHeight() * scale;
        mValues[Matrix.MTRANS_X] = Math.max(minX, Math.min(0f, mValues[Matrix.MTRANS_X]));
        mValues[Matrix.MTRANS_Y] = Math.max(minY, Math.min(0f, mValues[Matrix.MTRANS_Y]));
        mMatrix.setValues(mValues);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller gets the event first, for its tap-to-retry.
        super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // While zoomed the pager must not take the drag, except at the image's left/right edge.
        if (getParent() != null) {
            boolean zoomed = getScale() > 1f;
            mMatrix.getValues(mValues);
            // The image counts as at an edge when its left side meets the view's left (translation
            // 0) or its right side meets the view's right (the lowest translation limitTranslation
            // allows).
            boolean atEdge = mValues[Matrix.MTRANS_X] >= 0f
                    || mValues[Matrix.MTRANS_X] <= getWidth() - getWidth() * mValues[Matrix.MSCALE_X];
            // The parent is also blocked during any multi-touch, so it cannot steal a pinch.
            getParent().requestDisallowInterceptTouchEvent(
                    event.getPointerCount() > 1 || (zoomed && !atEdge));
        }
        // The event is always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // save and restoreToCount keep the zoom matrix from affecting anything drawn after this
        // view.
        int saveCount = canvas.save();
        canvas.concat(mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
