/*
 * Builds an ordered list of splash-page fragments that a pager can read by position and count.
 * addCommonFragment creates one instance of the given fragment class per image and text pair by
 * reflection, and stores the pair as arguments under ARGS_IMAGE and ARGS_TEXT. It returns this, so
 * calls can be chained, and each call appends to the same list.
 */
package com.elvibex.vcs.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SplashPageManager {

    public final static String ARGS_IMAGE = "args_image";
    public final static String ARGS_TEXT = "args_text";

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    public int getFragmentCount() {
        return fragmentList.size();
    }

    public SplashPageManager addCommonFragment(Class<?> pFragmentClass,
                                               List<? extends Serializable> pImageList,
                                               List<Integer> pStringList) {
        // Only pairs up to the shorter list: 3 images and 2 text ids produce 2 fragments.
        int length;
        if (pImageList.size() < pStringList.size()) {
            length = pImageList.size();
        } else {
            length = pStringList.size();
        }

        for (int i = 0; i < length; i++) {
            try {
                // The class needs an accessible no-argument constructor; if instantiation fails,
                // the loop stops and keeps the fragments already added.
                Fragment fragment = (Fragment) pFragmentClass.newInstance();
                Bundle bundle = new Bundle();
                bundle.putSerializable(ARGS_IMAGE, pImageList.get(i));
                // The text list holds resource-style ints, stored with putInt, while images go in
                // as Serializable.
                bundle.putInt(ARGS_TEXT, pStringList.get(i));
                fragment.setArguments(bundle);
                fragmentList.add(fragment);
            } catch (InstantiationException e) {
                e.printStackTrace();
                break;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                break;
            }
        }
        return this;
    }

}
