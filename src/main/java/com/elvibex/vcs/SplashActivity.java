/*
 * Shows the first-run guide: three swipeable pages with a background colour that blends as the
 * user scrolls. SplashPageManager builds the pages from a list of image ids and a list of text
 * ids, and SplashPagerAdapter serves them to the pager. The colour view and the spring indicator
 * both follow the same pager. On the last page the indicator hides and a continue button appears,
 * which opens the sign-up page and closes the guide. Back and menu keys are swallowed, so the
 * button is the only way forward.
 */
package com.elvibex.vcs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elvibex.vcs.adapter.SplashPagerAdapter;
import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.fragment.splash.SplashFragment;
import com.elvibex.vcs.manager.SplashPageManager;
import com.elvibex.vcs.springindicator.SpringIndicator;
import com.elvibex.vcs.springindicator.viewpager.ScrollerViewPager;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.view.ColorAnimationView;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.util.ArrayList;
import java.util.List;

import qiu.niorgai.StatusBarCompat;

/**
 * 启动页
 */
@BindLayoutById(layoutId = "activity_splash")
public class SplashActivity extends TopBarActivity {

    @BindViewById
    private ScrollerViewPager mScrollerViewPager;
    @BindViewById
    private SpringIndicator mSpringIndicator;
    @BindViewById
    private ColorAnimationView mColorAnimationView;
    @BindViewById
    private LinearLayout btnContinue;

    @Override
    protected void initTopBar(Bundle savedInstanceState) {
        // The translucent status bar and the hidden toolbar let the guide images fill the whole
        // screen.
        StatusBarCompat.translucentStatusBar(this);
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        SplashPageManager manager = new SplashPageManager();
        // Both resource lists hold three entries in the same order (first, second, third),
        // matching the three background colours given below.
        manager.addCommonFragment(SplashFragment.class, getGuideImageRes(), getGuideTextRes());
        final SplashPagerAdapter adapter = new SplashPagerAdapter(getSupportFragmentManager(), manager);
        mScrollerViewPager.setAdapter(adapter);
        mScrollerViewPager.fixScrollSpeed();
        // The 3 is the page count here, and one colour is passed for each page.
        mColorAnimationView.setViewPager(mScrollerViewPager, 3,
                mResources.getColor(R.color.splash_bg_first),
                mResources.getColor(R.color.splash_bg_second),
                mResources.getColor(R.color.splash_bg_third));
        // The page listener is registered through the colour view rather than directly on the
        // pager.
        mColorAnimationView.addPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // With three pages, only position 2 counts as last: the indicator is hidden and
                // the continue button shown there. Moving back to position 0 or 1 reverses this.
                boolean isLast = position == adapter.getCount() - 1;
                mSpringIndicator.setVisibility(isLast ? View.GONE : View.VISIBLE);
                btnContinue.setVisibility(isLast ? View.VISIBLE : View.GONE);
            }
        });
        mSpringIndicator.setViewPager(mScrollerViewPager);
        // The activity is added to the ExitApplication list here and removed again in onDestroy.
        ExitApplication.getInstance().addActivity(this);
    }

    /**
     * 获取引导页面显示的图片资源
     */
    private List<Integer> getGuideImageRes() {
        List<Integer> guideImageList = new ArrayList<Integer>();
        guideImageList.add(R.drawable.image_splash_guide_first);
        guideImageList.add(R.drawable.image_splash_guide_second);
        guideImageList.add(R.drawable.image_splash_guide_third);
        return guideImageList;
    }

    /**
     * 获取引导页面显示的文本资源
     */
    private List<Integer> getGuideTextRes() {
        List<Integer> guideTextList = new ArrayList<Integer>();
        guideTextList.add(R.string.splash_guide_text_first);
        guideTextList.add(R.string.splash_guide_text_second);
        guideTextList.add(R.string.splash_guide_text_third);
        return guideTextList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes Back and Menu, so the guide can't be dismissed without pressing
        // continue.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点击【继续】，跳转到注册界面
     */
    @OnClickEvent(ids = {"btnContinue"})
    public void onContinueClick(View view) {
        Bundle bundle = new Bundle();
        // After the guide the user lands on sign-up, not sign-in.
        bundle.putString(UserCenterActivity.EXTRA_TARGET_PAGE, UserCenterActivity.TARGET_PAGE_SING_UP);
        ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
        // Finishing here means leaving sign-up never returns to the guide.
        finish();
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
