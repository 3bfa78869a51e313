/*
 * Feeds a pager with fragments by delegating both the page count and each page's fragment to a
 * SplashPageManager, while the state-saving base class may drop and recreate fragments as pages
 * move away.
 */
package com.elvibex.vcs.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elvibex.vcs.manager.SplashPageManager;

public class SplashPagerAdapter extends FragmentStatePagerAdapter {

    protected SplashPageManager mSplashPageManager;

    public SplashPagerAdapter(FragmentManager fm, SplashPageManager pagerModelManager) {
        super(fm);
        mSplashPageManager = pagerModelManager;
    }

    @Override
    public Fragment getItem(int position) {
        return mSplashPageManager.getItem(position);
    }

    @Override
    public int getCount() {
        return mSplashPageManager.getFragmentCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Defers to the default, which gives no title.
        return super.getPageTitle(position);
    }
}
