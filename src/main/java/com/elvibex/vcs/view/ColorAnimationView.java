package com.elvibex.vcs.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Background whose colour follows the pages of a ViewPager: while a page is dragged the colour
 * moves from that page's colour to the next one's. The pager's page changes are handed on to the
 * listeners added with addPageChangeListener.
 */
public class ColorAnimationView extends View implements ViewPager.OnPageChangeListener {

    private final ArgbEvaluator mEvaluator = new ArgbEvaluator();
    private final List<ViewPager.OnPageChangeListener> mListeners = new ArrayList<>();
    private int[] mColors = new int[0];
    private int mPageCount;

    public ColorAnimationView(Context context) {
        super(context);
    }

    public ColorAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param pageCount number of pages, each taking one of colors in order
     */
    public void setViewPager(ViewPager pager, int pageCount, int... colors) {
        mPageCount = pageCount;
        mColors = colors;
        pager.addOnPageChangeListener(this);
        onPageScrolled(pager.getCurrentItem(), 0, 0);
    }

    public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    private int colorAt(int position) {
        if (mColors.length == 0) {
            return 0;
        }
        int last = Math.min(mPageCount, mColors.length) - 1;
        return mColors[Math.max(0, Math.min(position, last))];
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mColors.length > 0) {
            int color = (Integer) mEvaluator.evaluate(positionOffset, colorAt(position), colorAt(position + 1));
            setBackgroundColor(color);
        }
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener listener : mListeners) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
