/*
 * Base fragment that takes its layout from a @BindLayoutById annotation on the subclass, falls
 * back to createView when none resolves, then runs the view injector over the resulting view.
 * onCreateView caches the activity and resources before resolving the layout, because the lookup
 * needs both. Subclasses implement viewCreated, which onViewCreated calls with the created view.
 */
package com.elvibex.vcs.app;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

public abstract class BaseFragment extends Fragment {

    protected Activity mContext;

    protected Activity mActivity;

    protected Resources mResources;

    protected int layoutResourceID;
    protected View mContentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mActivity = getActivity();
        mResources = getResources();
        // The annotation gives a layout name, not an id; getIdentifier returns 0 when the app's
        // package has no layout of that name, and then any id set earlier through
        // setLayoutResourceID is kept.
        getLayoutByAnnotation(this);
        if (layoutResourceID > 0) {
            mContentView = inflater.inflate(layoutResourceID, container, false);
        } else {
            // The default createView returns null, so a subclass without a resolvable layout has
            // to override it to get a view.
            mContentView = createView(inflater, container, savedInstanceState);
        }
        ViewInjectUtils.getInstance(mContext).inject(this, mContentView);
        return mContentView;
    }

    // Resolves the layout named by @BindLayoutById on the subclass, if any
    private void getLayoutByAnnotation(Object handler) {
        Class<?> handlerType = handler.getClass();
        final BindLayoutById contentView = handlerType.getAnnotation(BindLayoutById.class);
        if (contentView != null) {
            int layoutId = mResources.getIdentifier(contentView.layoutId(), "layout", mContext.getPackageName());
            if (layoutId > 0) {
                setLayoutResourceID(layoutId);
            }
        }
    }

    public void setLayoutResourceID(int layoutResourceID) {
        this.layoutResourceID = layoutResourceID;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewCreated(view, savedInstanceState);
    }

    protected abstract void viewCreated(View view, Bundle savedInstanceState);

    protected View createView(final LayoutInflater inflater, final ViewGroup container,
                              final Bundle savedInstanceState) {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T bindViewById(int id) {
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // where the result is assigned, and calling this before onCreateView throws
        // NullPointerException because mContentView is still null.
        return (T) mContentView.findViewById(id);
    }
}
