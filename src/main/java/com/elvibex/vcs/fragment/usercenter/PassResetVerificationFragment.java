/*
 * Verification-code step of a password reset: a countdown starts as soon as the view is created
 * and relabels the resend button at each interval, re-enabling it when time runs out. Pressing the
 * button disables it and starts the same countdown again. A non-empty code, submitted by the
 * keyboard's Next action or a call to next, moves the host on through OnUserCenterEventListener.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

/**
 * 重置密码手机验证码
 */
@BindLayoutById(layoutId = "fragment_reset_pass_verification")
public class PassResetVerificationFragment extends BaseFragment implements TextView.OnEditorActionListener {

    /**
     * 毫秒
     */
    private static final int TIME_UNIT = 1000;

    @BindViewById
    private EditText etVerification;

    @BindViewById
    private Button btnReset;

    private OnUserCenterEventListener mListener;

    /**
     * Built anew in each viewCreated before it is started; onDestroyView and onRestClick use it
     * without a null check.
     */
    private CountDownTimer mCountDownTimer;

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
        initCountDownTimer();
        mCountDownTimer.start();
        // The field is cleared so a recreated view starts with no code in it.
        etVerification.setText("");
        etVerification.setOnEditorActionListener(this);
    }

    private void initCountDownTimer() {
        int verificationTotalTime = mResources.getInteger(R.integer.reset_password_verification_total_time);
        int verificationIntervalTime = mResources.getInteger(R.integer.reset_password_verification_interval_time);

        // Both resource values are in seconds and are turned into milliseconds here: a total of 60
        // and an interval of 1 give a 60000 ms countdown ticking every 1000 ms.
        mCountDownTimer = new CountDownTimer(verificationTotalTime * TIME_UNIT,
                verificationIntervalTime * TIME_UNIT) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time is shown in whole seconds, rounded down: 59400 ms left displays
                // 59.
                btnReset.setText(String.format(mResources.getString(R.string.reset_pass_btn_retry), (millisUntilFinished / TIME_UNIT) + ""));
            }

            @Override
            public void onFinish() {
                // Ending the countdown is what makes the button usable again after onRestClick
                // turned it off.
                btnReset.setClickable(true);
                btnReset.setEnabled(true);
                btnReset.setText(R.string.reset_pass_btn_verification);
            }
        };
    }

    /**
     * Only emptiness is checked; the code is not compared with anything before the step advances.
     */
    public void next() {
        String code = etVerification.getText().toString();

        if (TextUtils.isEmpty(code)) {
            ToastUtils.textToastOnce(mContext, R.string.reset_pass_tips_verification_requested);
        } else {
            mListener.onStepToNextClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                next();
                break;
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // The countdown updates this view's button; a view created again starts its own.
        mCountDownTimer.cancel();
        super.onDestroyView();
    }

    @OnClickEvent(ids = {"btnReset"})
    public void onRestClick(View view) {
        // The button stays disabled and unclickable until the countdown's onFinish turns it back
        // on.
        btnReset.setClickable(false);
        btnReset.setEnabled(false);
        mCountDownTimer.start();
    }

}
