/*
 * First step of a password reset: the typed email is checked for presence and then format, and
 * only a valid one moves the host on through OnUserCenterEventListener.onStepToNextClick. The host
 * Activity is cast to that listener in onAttach, and the keyboard's Next action runs the same
 * check as a direct call to next.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.ValidateUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;

/**
 * 重置密码Email
 */
@BindLayoutById(layoutId = "fragment_reset_pass_email")
public class PassResetEmailFragment extends BaseFragment implements TextView.OnEditorActionListener {

    @BindViewById
    private EditText etEmail;

    private OnUserCenterEventListener mListener;

    /**
     * A host that does not implement the listener fails here at attach time, before any step can
     * be requested from it.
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
        etEmail.setOnEditorActionListener(this);
    }

    /**
     * An empty field and a malformed one each show their own toast and leave the step unchanged.
     */
    public void next() {
        String email = etEmail.getText().toString();

        if (TextUtils.isEmpty(email)) {
            ToastUtils.textToastOnce(mContext, R.string.reset_pass_tips_email_requested);
        } else if (!ValidateUtils.isEmail(email)) {
            ToastUtils.textToastOnce(mContext, R.string.reset_pass_tips_email_invalidate);
        } else {
            mListener.onStepToNextClick();
        }
    }

    /**
     * Returning true for every action, Next or not, reports the event as handled to the editor.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                next();
                break;
        }
        return true;
    }
}
