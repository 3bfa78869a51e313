/*
 * Keeps the selection as two normalized positions in [0, 1] and converts to real values only at
 * the edges. setSelected*Value maps a value into that range, and normalizedToValue maps it back
 * when the listener is told. On ACTION_DOWN, touch input grabs the nearer thumb; trackTouch then
 * moves it as the finger moves, and the listener is notified on release, or on every move after
 * setNotifyWhileDragging(true). onDraw turns both positions into x coordinates inset by the thumb
 * radius. setRangeValues should come before the selection setters, since those normalize against
 * whatever range is current.
 */
package com.elvibex.vcs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar with two thumbs selecting a range between an absolute minimum and maximum. The values
 * handed to the listener are of the type of the range's minimum (setRangeValues(0, duration)
 * gives Integers), whatever number type the selection was set with.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int LINE_COLOR = 0xFF9E9E9E;
    private static final int RANGE_COLOR = 0xFF3F8BE0;
    private static final int THUMB_COLOR = 0xFFFFFFFF;
    private static final int THUMB_PRESSED_COLOR = 0xFFFFC107;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mDensity;

    /**
     * Boxed type of the range's minimum; normalizedToValue chooses its rounding and cast from it.
     */
    private Class<? extends Number> mNumberType = Integer.class;
    private double mAbsoluteMin;
    private double mAbsoluteMax;
    /**
     * The min position never exceeds the max position, because each setter clamps against the
     * other thumb and against [0, 1].
     */
    private double mNormalizedMin = 0d;
    private double mNormalizedMax = 1d;
    private boolean mShowLineBar = true;
    private boolean mNotifyWhileDragging;
    /** 0 none, 1 the minimum thumb, 2 the maximum thumb */
    private int mPressedThumb;
    private OnRangeSeekBarChangeListener<T> mListener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        // getClass of the minimum alone fixes the output type, e.g. an Integer minimum with a Long
        // maximum still yields Integers.
        mNumberType = minValue.getClass();
        mAbsoluteMin = minValue.doubleValue();
        mAbsoluteMax = maxValue.doubleValue();
        invalidate();
    }

    /**
     * Values outside the range clamp to the ends, e.g. with a range of 0..100, a value of 150
     * normalizes to 1.5 and is stored as 1.
     */
    public void setSelectedMinValue(T value) {
        setNormalizedMinValue(valueToNormalized(value.doubleValue()));
    }

    public void setSelectedMaxValue(T value) {
        setNormalizedMaxValue(valueToNormalized(value.doubleValue()));
    }

    private T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMin);
    }

    private T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMax);
    }

    public void setShowLineBar(boolean showLineBar) {
        mShowLineBar = showLineBar;
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    private void setNormalizedMinValue(double value) {
        // The value is clamped to the current max first, so the min thumb cannot pass the max
        // thumb; setNormalizedMaxValue mirrors this from the other side.
        mNormalizedMin = Math.max(0d, Math.min(1d, Math.min(value, mNormalizedMax)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        mNormalizedMax = Math.max(0d, Math.min(1d, Math.max(value, mNormalizedMin)));
        invalidate();
    }

    private double valueToNormalized(double value) {
        // An empty range, with min equal to max, maps every value to 0 instead of dividing by
        // zero.
        if (mAbsoluteMax == mAbsoluteMin) {
            return 0d;
        }
        return (value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Linear map back, e.g. with a range of 0..60000 and a normalized 0.25 this gives 15000.0;
        // integer types then round to the nearest whole number, while Float and Double keep the
        // fraction.
        double v = mAbsoluteMin + normalized * (mAbsoluteMax - mAbsoluteMin);
        Number n;
        if (mNumberType == Long.class) {
            n = Math.round(v);
        } else if (mNumberType == Double.class) {
            n = v;
        } else if (mNumberType == Float.class) {
            n = (float) v;
        } else if (mNumberType == Short.class) {
            n = (short) Math.round(v);
        } else if (mNumberType == Byte.class) {
            n = (byte) Math.round(v);
        } else {
            n = (int) Math.round(v);
        }
        return (T) n;
    }

    private float thumbRadius() {
        // The radius is 12 dp, or half the view's height if that is smaller. It also serves as
        // horizontal padding, so a thumb at 0 or at 1 stays fully inside the view.
        return Math.min(getHeight() / 2f, 12 * mDensity);
    }

    private float normalizedToScreen(double normalized) {
        float padding = thumbRadius();
        // E.g. with a width of 400 px and a radius of 24 px, 0 maps to 24, 1 maps to 376 and 0.5
        // maps to 200.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private double screenToNormalized(float x) {
        float padding = thumbRadius();
        float width = getWidth() - 2 * padding;
        // A view narrower than two radii has no track, so every touch maps to 0.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - padding) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is 32 dp, capped at the parent's limit unless that limit is unspecified; width
        // takes whatever size the spec gives.
        int height = (int) (32 * mDensity);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float lineHalf = 2 * mDensity;
        float radius = thumbRadius();
        // The grey line spans the whole track; the blue segment drawn next covers only the
        // selected part.
        if (mShowLineBar) {
            mPaint.setColor(LINE_COLOR);
            mRect.set(radius, cy - lineHalf, getWidth() - radius, cy + lineHalf);
            canvas.drawRect(mRect, mPaint);
        }
        float minX = normalizedToScreen(mNormalizedMin);
        float maxX = normalizedToScreen(mNormalizedMax);
        mPaint.setColor(RANGE_COLOR);
        mRect.set(minX, cy - lineHalf, maxX, cy + lineHalf);
        canvas.drawRect(mRect, mPaint);
        // The pressed thumb is filled in the amber colour. Both thumbs then get a blue outline in
        // STROKE style, and FILL is restored so the next draw starts filled.
        mPaint.setColor(mPressedThumb == 1 ? THUMB_PRESSED_COLOR : THUMB_COLOR);
        canvas.drawCircle(minX, cy, radius, mPaint);
        mPaint.setColor(mPressedThumb == 2 ? THUMB_PRESSED_COLOR : THUMB_COLOR);
        canvas.drawCircle(maxX, cy, radius, mPaint);
        mPaint.setColor(RANGE_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(minX, cy, radius, mPaint);
        canvas.drawCircle(maxX, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - normalizedToScreen(mNormalizedMin));
                float maxDistance = Math.abs(x - normalizedToScreen(mNormalizedMax));
                // A touch that lands farther than two radii from both thumbs is not taken, and the
                // bar ignores the whole gesture.
                if (Math.min(minDistance, maxDistance) > thumbRadius() * 2) {
                    return false;
                }
                // Both thumbs at one spot: drag the one on the side the finger is on.
                mPressedThumb = minDistance < maxDistance
                        || (minDistance == maxDistance && x < normalizedToScreen(mNormalizedMin)) ? 1 : 2;
                if (getParent() != null) {
                    // Keeps a scrolling parent from intercepting the drag once a thumb is grabbed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                trackTouch(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves made without a grabbed thumb are still consumed but change nothing.
                if (mPressedThumb != 0) {
                    trackTouch(x);
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != 0) {
                    // The final position is applied before notifying, so the listener gets the
                    // value where the finger lifted.
                    trackTouch(x);
                    mPressedThumb = 0;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                return true;
            default:
                return true;
        }
    }

    private void trackTouch(float x) {
        if (mPressedThumb == 1) {
            setNormalizedMinValue(screenToNormalized(x));
        } else if (mPressedThumb == 2) {
            setNormalizedMaxValue(screenToNormalized(x));
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            // Reports both values converted to the range's type; this is called only from touch
            // handling, so the public setters never notify.
            mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
