/*
 * Base activity that wraps every subclass layout in a shared toolbar layout and drives setup in a
 * fixed order. onCreate keeps the screen on, tints the status bar, loads the layout named by the
 * class's BindLayoutById annotation and runs view injection. It then calls the getExtraData,
 * initTopBar and initUI hooks in that order. Each setContentView overload routes the subclass view
 * through setToolbarContent, which sets mToolbar and the two custom title views used by the title
 * helpers. A string back stack is also kept for subclasses.
 */
package com.elvibex.vcs.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.util.Stack;

import qiu.niorgai.StatusBarCompat;

public abstract class TopBarActivity extends AppCompatActivity {

    protected Activity mActivity;
    protected Context mContext;
    protected Resources mResources;

    /** 自定义标题 **/
    protected TextView mCustomTitle;
    /** 自定义右侧标题 **/
    protected TextView mCustomPitch;

    protected Toolbar mToolbar;
    protected LinearLayout mContentView;

    protected final Stack backStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// set keep screen always light

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.colorPrimary));

        // setLayoutByAnnotation reads mResources and mContext, so these assignments must come
        // before it; the hooks run only after the layout exists, so initTopBar can use mToolbar.
        mContext = this;
        mActivity = this;
        mResources = getResources();

        setLayoutByAnnotation(this);
        ViewInjectUtils.getInstance(mContext).inject(this);

        getExtraData();
        initTopBar(savedInstanceState);
        initUI(savedInstanceState);
    }

    /**
     * 根据类注解设置LayoutView
     *
     * @param handler
     */
    private void setLayoutByAnnotation(Object handler) {

        Class<?> handlerType = handler.getClass();
        BindLayoutById contentView = handlerType
                .getAnnotation(BindLayoutById.class);

        if (contentView != null) {

            // getIdentifier returns 0 when no layout has that name, so no content is set; a
            // subclass without the annotation must likewise call setContentView itself.
            int layoutId = mResources.getIdentifier(contentView.layoutId(),
                    "layout", mContext.getPackageName());
            if (layoutId > 0) {
                setContentView(layoutId);
            }

        }
    }
    /**
     * Optional no-op hook; it runs before initTopBar, so fields it fills are ready for both later
     * hooks.
     */
    protected void getExtraData(){};
    protected abstract void initTopBar(Bundle savedInstanceState);
    protected abstract void initUI(Bundle savedInstanceState);

    /**
     * All three overloads wrap the view, so the window root is always the toolbar layout, never
     * the raw subclass layout.
     */
    @Override
    public void setContentView(int layoutResID) {
        View contentView = LayoutInflater.from(this).inflate(layoutResID, null, false);
        super.setContentView(setToolbarContent(contentView));
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(setToolbarContent(view));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(setToolbarContent(view), params);
    }

    private View setToolbarContent(View contentView) {
        // Each call inflates a fresh wrapper and replaces mContentView, mToolbar and the title
        // views, so only the last setContentView counts; the content is appended after the
        // wrapper's own children.
        mContentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.activity_tool_bar, null, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The child was inflated without a parent, so its own root layout params were dropped.
        contentView.setLayoutParams(lp);
        mContentView.addView(contentView);

        loadToolBar(mContentView);
        return mContentView;
    }

    private void loadToolBar(LinearLayout contentView) {
        mToolbar = (Toolbar) contentView.findViewById(R.id.toolbar);
        // Zero insets let the custom title views reach the toolbar's edge; setSupportActionBar
        // must precede getSupportActionBar below, which otherwise returns null.
        mToolbar.setContentInsetsRelative(0, 0);
        setSupportActionBar(mToolbar);

        mCustomTitle = (TextView) mToolbar.findViewById(R.id.tvTitle);
        mCustomPitch = (TextView) mToolbar.findViewById(R.id.tvPitch);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity and reports the event handled; any other item goes
        // to the superclass.
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * 设置自定义标题
     *
     * @param title
     */
    protected void setCustomTitle(int title) {
        // The toolbar's own title is blanked so it does not draw beside the custom view; these
        // helpers need a setContentView call to have run, or mToolbar is null. The int form takes
        // a string resource id.
        mToolbar.setTitle("");
        mCustomTitle.setVisibility(View.VISIBLE);
        mCustomTitle.setText(title);
    }

    /**
     * 设置自定义标题
     *
     * @param title
     */
    protected void setCustomTitle(String title) {
        mToolbar.setTitle("");
        mCustomTitle.setVisibility(View.VISIBLE);
        mCustomTitle.setText(title);
    }

    /**
     * 设置右侧标题
     *
     * @param title
     */
    protected void setCustomPitch(int title) {
        mCustomPitch.setVisibility(View.VISIBLE);
        mCustomPitch.setText(title);
    }

    /**
     * show is a View visibility constant such as View.GONE.
     */
    protected void displayCustomPitch(int show) {
        mCustomPitch.setVisibility(show);
    }

    protected void addToBackStack(String target) {
        // An existing copy is removed first, so each value appears once and re-adding moves it to
        // the top: [A, B, C] plus B gives [A, C, B].
        if (!backStack.empty()) {
            int index = backStack.search(target);
            if (-1 != index) {
                backStack.remove(target);
            }
        }
        backStack.push(target);
    }

    protected String popFormBackStack() {
        String target = "";
        if (backStack.empty()) {

        } else {
            // The top entry is discarded and the one beneath is popped and returned: [A, C, B]
            // yields "C" and leaves [A]; a stack of one or none yields "".
            backStack.pop();
            if (!backStack.isEmpty()) {
                target = backStack.pop().toString();
            }
        }
        return target;
    }

    protected boolean popFormBackStack(String target) {
        // Removes the first equal entry wherever it sits and reports whether one was found.
        return backStack.remove(target);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T bindViewById(int resId) {
        // The cast is unchecked, so a mismatched type throws ClassCastException where the result
        // is assigned.
        return (T) super.findViewById(resId);
    }
}
