// Stand-in for the SwipeToLoadLayout library (com.aspsine.swipetoloadlayout): pull-to-refresh is
// handed on to support-v4's SwipeRefreshLayout; load-more fires when the "swipe_target" child is
// scrolled to its end.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class SwipeToLoadLayout extends SwipeRefreshLayout {

    private final int mOwnChildCount;
    private View mTarget;
    private boolean mLoadMoreEnabled = true;
    private boolean mLoadingMore;
    private OnLoadMoreListener mLoadMoreListener;

    private final ViewTreeObserver.OnScrollChangedListener mScrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (mLoadMoreEnabled && !mLoadingMore && !isRefreshing() && mTarget != null
                            && mTarget.canScrollVertically(-1) && !mTarget.canScrollVertically(1)) {
                        setLoadingMore(true);
                    }
                }
            };

    public SwipeToLoadLayout(Context context) {
        this(context, null);
    }

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SwipeRefreshLayout adds its own spinner view; children from the layout come after it.
        mOwnChildCount = getChildCount();
    }

    /**
     * SwipeRefreshLayout scrolls its first content child, so only the "swipe_target" child is
     * kept; header and footer views are replaced by SwipeRefreshLayout's own spinner.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int id = getResources().getIdentifier("swipe_target", "id", getContext().getPackageName());
        mTarget = id != 0 ? findViewById(id) : null;
        if (mTarget == null && getChildCount() > mOwnChildCount) {
            mTarget = getChildAt(mOwnChildCount);
        }
        for (int i = getChildCount() - 1; i >= mOwnChildCount; i--) {
            if (getChildAt(i) != mTarget) {
                removeViewAt(i);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        super.onDetachedFromWindow();
    }

    // Qualified: inside this class the simple name means SwipeRefreshLayout.OnRefreshListener.
    public void setOnRefreshListener(final com.aspsine.swipetoloadlayout.OnRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * A disabled layout ignores the pull gesture, so onRefresh fires only while enabled.
     */
    public void setRefreshEnabled(boolean enable) {
        setEnabled(enable);
    }

    public void setLoadMoreEnabled(boolean enable) {
        mLoadMoreEnabled = enable;
    }

    public boolean isLoadingMore() {
        return mLoadingMore;
    }

    /**
     * Starting to load more calls the load-more listener.
     */
    public void setLoadingMore(boolean loadingMore) {
        boolean start = loadingMore && !mLoadingMore;
        mLoadingMore = loadingMore;
        if (start && mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore();
        }
    }
}
