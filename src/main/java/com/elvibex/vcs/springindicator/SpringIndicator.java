/*
 * Draws one dot per ViewPager page and a white blob that stretches from the current dot to the
 * next while the pager is dragged. setViewPager must be called to bind it: it stores the pager,
 * takes its current item and registers this view as page-change listener. Without that call the
 * page count is 0 and nothing is drawn. The scroll callbacks write mPosition and mOffset, and
 * onDraw reads them to place the blob.
 */
package com.elvibex.vcs.springindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator bound to a ViewPager: one dot per page and a spring-like blob that stretches
 * from the current dot towards the next one while the pager is dragged.
 */
public class SpringIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int DOT_COLOR = 0x80FFFFFF;
    private static final int SPRING_COLOR = 0xFFFFFFFF;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSpringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mSpringPath = new Path();
    private ViewPager mViewPager;
    private int mPosition;
    private float mOffset;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setColor(DOT_COLOR);
        mSpringPaint.setColor(SPRING_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mPosition = viewPager.getCurrentItem();
        mOffset = 0;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The radius is the smaller of a quarter of the height and a quarter of one page slot; for
        // example, width 400, height 40 and 4 pages give min(10, 25) = 10.
        float radius = Math.min(getHeight() / 4f, getWidth() / (count * 4f));
        float gap = getWidth() / (float) count;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(gap * i + gap / 2, cy, radius, mDotPaint);
        }
        // The head runs ahead in the first half of the drag, the tail follows in the second; the
        // two circles are joined by a waist that narrows as they part.
        float headOffset = Math.min(1f, mOffset * 2f);
        // With mOffset 0.25 the head is half a gap ahead and the tail is still at 0; at 0.75 the
        // head sits on the next dot (1) and the tail is halfway (0.5).
        float tailOffset = Math.max(0f, mOffset * 2f - 1f);
        float from = gap * mPosition + gap / 2;
        float headX = from + gap * headOffset;
        float tailX = from + gap * tailOffset;
        // The head swells to 1.3 times the radius at mOffset 0.5 and is back to the plain radius
        // at 0 and 1.
        float headRadius = radius * (1f + 0.3f * (1f - Math.abs(0.5f - mOffset) * 2f));
        // The tail shrinks as the circles part, down to 0.7 times the radius once they are a full
        // gap apart.
        float tailRadius = radius * (1f - 0.3f * Math.min(1f, Math.abs(headX - tailX) / gap));
        canvas.drawCircle(headX, cy, headRadius, mSpringPaint);
        canvas.drawCircle(tailX, cy, tailRadius, mSpringPaint);
        // The joining path is skipped while the circles overlap, as at rest, when head and tail
        // both sit on the current dot.
        if (headX - tailX > 1f) {
            float midX = (headX + tailX) / 2;
            float waist = Math.min(headRadius, tailRadius) * 0.4f;
            mSpringPath.reset();
            mSpringPath.moveTo(tailX, cy - tailRadius);
            mSpringPath.quadTo(midX, cy - waist, headX, cy - headRadius);
            mSpringPath.lineTo(headX, cy + headRadius);
            mSpringPath.quadTo(midX, cy + waist, tailX, cy + tailRadius);
            mSpringPath.close();
            canvas.drawPath(mSpringPath, mSpringPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once scrolling settles, the blob is snapped to the pager's item with no offset, so a
        // fractional offset from the last scroll callback does not stay on screen.
        if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager != null) {
            mPosition = mViewPager.getCurrentItem();
            mOffset = 0;
            invalidate();
        }
    }
}
