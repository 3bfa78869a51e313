/*
 * Tab screen that hands navigation to its host: the host context must implement
 * OnIndexEventListener, and a tap on the mine or business tab calls the matching listener method.
 * The listener is held only from attach until detach or destroy, when it is cleared.
 */
package com.elvibex.vcs.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.listener.OnIndexEventListener;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

@BindLayoutById(layoutId = "fragment_business_saved")
public class BusinessSavedFragment extends BaseFragment {

    private OnIndexEventListener mListener;
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host of the wrong type makes the cast fail, which surfaces as a RuntimeException at
        // attach time.
        try {
            mListener = (OnIndexEventListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString() + " must implement OnUserCenterEventListener");
        }
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * The view id picks the listener call; any other id does nothing.
     */
    @OnClickEvent(ids = {"tvTabMine", "tvTabBusiness"})
    public void onClickEvent(View view) {
        int id = view.getId();
        if (id == R.id.tvTabMine) {
            mListener.onOpenMineForm();
        } else if (id == R.id.tvTabBusiness) {
            mListener.onOpenBusinessForm();
        }
    }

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
