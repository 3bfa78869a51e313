/*
 * Profile page that forwards its sign-up button to the host Activity, which must implement
 * OnUserCenterEventListener; the organization row has a click handler with no body, and the view
 * needs no setup when created.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

/**
 * 个人资料
 */
@BindLayoutById(layoutId = "fragment_profile")
public class ProfileFragment extends BaseFragment {

    @BindViewById
    private TextView tvOrganization;

    private OnUserCenterEventListener mListener;

    /**
     * A host without the listener interface fails at attach time rather than at the first click.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        //宿主Activity必须实现OnUserCenterEventListener接口
        try {
            mListener = (OnUserCenterEventListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString()
                    + " must implement OnUserCenterEventListener");
        }
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {

    }

    @OnClickEvent(ids = {"btnSignUp"})
    public void onSignUpClick(View view) {
        //处理点击注册的逻辑

        mListener.onSignUpClick();
    }

    @OnClickEvent(ids = {"lnlOrganization"})
    public void onOrganizationClick(View view) {
    }

    /**
     * Dropping the listener on detach and again on destroy stops the fragment from holding the
     * host Activity after leaving it.
     */
    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        super.onDestroy();
    }
}
