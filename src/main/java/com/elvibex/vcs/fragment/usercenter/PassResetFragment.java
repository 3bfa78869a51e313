/*
 * Changes the signed-in user's password: the current password, new password and confirmation are
 * checked against length limits from resources, then sent with the session token and user name
 * through the ApiService changePassword call. The open type given to newInstance and read in
 * viewCreated chooses between a Done button (modify mode) and a progress row (display mode, the
 * default). The keyboard's Next action on the confirmation field and the Done button both run
 * onDoneClick, and a successful answer tells the host Activity to move to its next step.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 重置密码
 */
@BindLayoutById(layoutId = "fragment_reset_pass")
public class PassResetFragment extends BaseFragment implements TextView.OnEditorActionListener {

    @BindViewById
    private EditText etCurrentPassword;

    @BindViewById
    private EditText etPassword;

    @BindViewById
    private EditText etConfirm;

    @BindViewById
    private Button btnDone;

    @BindViewById
    private LinearLayout lnlProgress;

    private OnUserCenterEventListener mListener;

    private Dialog progressDialog;

    /**
     * Set in viewCreated; any value other than OPEN_TYPE_MODIFY is handled as display mode.
     */
    private int openType;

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

    /**
     * 显示类型
     *
     */
    public static final int OPEN_TYPE_DISPLAY = 17;

    /**
     * 修改类型
     *
     */
    public static final int OPEN_TYPE_MODIFY = 16;

    /**
     * Stores the open type under "open_type", the key viewCreated reads back, so the two must stay
     * in step.
     */
    public static PassResetFragment newInstance(int openType) {
        PassResetFragment fragment = new PassResetFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("open_type", openType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        etConfirm.setOnEditorActionListener(this);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments and a missing key both fall back to display mode.
            openType = bundle.getInt("open_type", OPEN_TYPE_DISPLAY);
        } else {
            openType = OPEN_TYPE_DISPLAY;
        }

        // Modify mode hides the progress row and shows the Done button; every other value does the
        // reverse.
        if (openType == OPEN_TYPE_MODIFY) {
            lnlProgress.setVisibility(View.GONE);
            btnDone.setVisibility(View.VISIBLE);
        } else {
            lnlProgress.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.GONE);
        }
    }

    /**
     * Passes a null view, which onDoneClick never reads, so keyboard and button submissions take
     * the same path.
     */
    public void next() {
        onDoneClick(null);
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

    @OnClickEvent(ids = {"btnDone"})
    public void onDoneClick(View view) {
        String oldPassword = etCurrentPassword.getText().toString();
        String newPassword = etPassword.getText().toString();
        String confirmPassword = etConfirm.getText().toString();

        int minLength = mResources.getInteger(R.integer.password_min_length);
        int maxLength = mResources.getInteger(R.integer.password_max_length);
        // Each password must be non-empty and within the inclusive range: with a minimum of 6 and
        // a maximum of 16, a 5- or 17-character entry is rejected and focus moves to the field at
        // fault.
        if (TextUtils.isEmpty(oldPassword) || (oldPassword.length() < minLength || oldPassword.length() > maxLength)) {
            ToastUtils.textToast(mContext, String
                    .format(mResources.getString(R.string.tips_pass_requested),
                            minLength, maxLength));
            etCurrentPassword.requestFocus();
        } else if (TextUtils.isEmpty(newPassword) || (newPassword.length() < minLength || newPassword.length() > maxLength)) {
            ToastUtils.textToast(mContext, String
                    .format(mResources.getString(R.string.tips_pass_requested),
                            minLength, maxLength));
            etPassword.requestFocus();
        } else if (!TextUtils.equals(newPassword, confirmPassword)) {
            ToastUtils.textToast(mContext, R.string.tips_confirm_pass_requested);
            etConfirm.requestFocus();
        } else {
            //修改密码
            YHSLApplication app = YHSLApplication.getInstance();
            // A request needs a cached user with a name and a non-empty token on the application
            // object; without them a toast is shown and nothing is sent.
            if (app.userBean == null || TextUtils.isEmpty(app.token) || TextUtils.isEmpty(app.userBean.getName())) {
                ToastUtils.textToast(mContext, R.string.tip_user_invalid);
                return;
            }

            RetrofitManage retrofitManage = RetrofitManage.getInstance();
            ApiService apiService = retrofitManage.create(ApiService.class);
            // Arguments go in the order token, name, new password, old password; the request runs
            // on a new thread and its callbacks on the main thread, where the dialog and toasts
            // are handled.
            apiService.changePassword(app.token, app.userBean.getName(), newPassword, oldPassword).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpRequestResultBean>() {

                @Override
                public void onStart() {
                    // Created anew for each submission and kept in the field so onCompleted or
                    // onError can dismiss it.
                    progressDialog = LoadingDialog.create(mContext, R.string.reset_pass_tips_submitting);
                    progressDialog.show();
                }

                @Override
                public void onCompleted() {
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    ToastUtils.textToast(mContext, getText(R.string.reset_pass_tips_failed) + "\n" + e.getMessage(),
                            ToastUtils.LENGTH_LONG);
                }

                @Override
                public void onNext(HttpRequestResultBean requestResultBean) {
                    // An answer that reports failure shows the server's message instead of
                    // advancing; on success the host is told to advance before the success toast
                    // appears.
                    if (requestResultBean.isSuccess()) {
                        mListener.onStepToNextClick();
                        ToastUtils.textToast(mContext, R.string.reset_pass_tips_success);
                    } else {
                        ToastUtils.textToast(mContext, requestResultBean.message);
                    }
                }
            });
        }
    }
}
