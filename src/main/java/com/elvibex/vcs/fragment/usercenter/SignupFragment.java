/*
 * Collects the sign-up fields, checks them in order and sends them to the server as a registration
 * request. onDoneClick stops at the first bad field, shows a toast and moves focus there;
 * otherwise it fills a RegisterParamBean and hands it to doSignUp. doSignUp runs the signUp call
 * on a new thread and handles its results on the main thread, with a loading dialog shown
 * meanwhile. The host activity must implement OnUserCenterEventListener and is told when a
 * registration succeeds. The request and the dialog are kept in fields so onDestroy can cancel and
 * dismiss them.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.config.HttpParamsConfig;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.model.http.RegisterParamBean;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.ValidateUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@BindLayoutById(layoutId = "fragment_sign_up")
public class SignupFragment extends BaseFragment implements HttpParamsConfig {

    @BindViewById
    private EditText etId;
    @BindViewById
    private EditText etEmail;
    @BindViewById
    private EditText etName;
    @BindViewById
    private EditText etPassword;
    @BindViewById
    private EditText etConfirm;
    @BindViewById
    private EditText etRemarks;

    /**
     * Created in onStart for each request and replaced by the next one, so onDestroy dismisses
     * only the latest dialog.
     */
    private Dialog progressDialog;
    private OnUserCenterEventListener mListener;
    /**
     * A second tap on Done overwrites this field, so onDestroy unsubscribes only the newest
     * request.
     */
    private Subscription subscription;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast fails and the fragment stops
            // with a message naming the host.
            mListener = (OnUserCenterEventListener) context;
        } catch (Exception e) {
            throw new RuntimeException(context.toString() + " must implement OnUserCenterEventListener");
        }
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {

    }

    @OnClickEvent(ids = "btnDone")
    public void onDoneClick(View view) {

        String strId = etId.getText().toString();
        if (TextUtils.isEmpty(strId)) {
            ToastUtils.textToast(mContext, R.string.sign_up_tips_id_requested);
            etId.requestFocus();
            return;
        }

        String strEmail = etEmail.getText().toString();
        if (!ValidateUtils.isEmail(strEmail)) {
            ToastUtils.textToast(mContext, R.string.sign_up_tips_email_requested);
            etEmail.requestFocus();
            return;
        }

        String strName = etName.getText().toString();
        if (TextUtils.isEmpty(strName)) {
            ToastUtils.textToast(mContext, R.string.sign_up_tips_name_requested);
            etName.requestFocus();
            return;
        }

        String strPass = etPassword.getText().toString();
        // The bounds come from integer resources and are inclusive, and they also fill the error
        // message. With min 6 and max 16, a 6-character password passes and a 17-character one is
        // rejected.
        int min = mResources.getInteger(R.integer.password_min_length);
        int max = mResources.getInteger(R.integer.password_max_length);
        if (TextUtils.isEmpty(strPass) || strPass.length() < min || strPass.length() > max) {
            String strMsg = String.format(mResources.getString(R.string.tips_pass_requested), min, max);
            ToastUtils.textToast(mContext, strMsg);
            etPassword.requestFocus();
            return;
        }

        String strConfirm = etConfirm.getText().toString();
        // The comparison is exact and case-sensitive, so "Abc" confirmed as "abc" is rejected.
        if(TextUtils.isEmpty(strConfirm) || !strConfirm.equals(strPass)) {
            ToastUtils.textToast(mContext, R.string.tips_confirm_pass_requested);
            etConfirm.requestFocus();
            return;
        }

        RegisterParamBean userInfoBean = new RegisterParamBean();
        userInfoBean.employId = strId;
        userInfoBean.mailAddress = strEmail;
        userInfoBean.name = strName;
        userInfoBean.password = strPass;
        String strRemarks = etRemarks.getText().toString();
        // Remarks are optional; an empty box leaves desc unset.
        if (!TextUtils.isEmpty(strRemarks)) {
            userInfoBean.desc = strRemarks;
        }

        doSignUp(userInfoBean);
    }

    private void doSignUp(final RegisterParamBean paramBean) {

        RetrofitManage manage = RetrofitManage.getInstance();
        ApiService apiService = manage.create(ApiService.class);
        subscription = apiService.signUp(paramBean)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpRequestResultBean>() {
                    @Override
                    public void onStart() {
                        // onStart runs on the thread that subscribes, which is the click's main
                        // thread. It runs before the request is sent, so the dialog can be created
                        // here.
                        progressDialog = LoadingDialog.create(mContext, R.string.sign_up_tips_registering);
                        progressDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // RxJava delivers either onError or onCompleted, never both, so each path
                        // dismisses the dialog itself.
                        progressDialog.dismiss();
                        String tips = mContext.getText(R.string.sign_up_tips_register_failed) + "\n" + e.getMessage();
                        ToastUtils.textToast(mContext, tips, ToastUtils.LENGTH_LONG);
                    }

                    @Override
                    public void onNext(HttpRequestResultBean httpRequestResultBean) {
                        // A reply can arrive without a transport error and still report failure.
                        // Then the server's message is shown and the listener is not told.
                        if (httpRequestResultBean.isSuccess()) {
                            if (mListener != null) {
                                mListener.onSignUpDoneClick(paramBean);
                            }
                            ToastUtils.textToast(mContext, R.string.sign_up_tips_register_success);
                        } else {
                            ToastUtils.textToast(mContext, httpRequestResultBean.message);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        // Cleared so that a reply arriving after detach does not reach the host; onNext checks for
        // null.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        // A sign-up still running is dropped with its dialog, so no answer reaches a closed page.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
