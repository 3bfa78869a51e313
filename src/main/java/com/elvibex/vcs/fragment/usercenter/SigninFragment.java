/*
 * Sign-in page: the entered id and password are checked for presence and sent through the
 * ApiService signIn call, and on success the returned user and token are written to the ACache
 * store and to the application object before the host Activity is told through
 * OnUserCenterEventListener. The same cache prefills the id field with the last user's name on
 * each resume. A network prompt is refreshed on resume and on each network-status event from
 * EventBus, and tapping it opens settings. The request's Subscription and its loading dialog are
 * kept in fields so onDestroy can drop both.
 */
package com.elvibex.vcs.fragment.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.event.BusEventNetStatus;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.model.LoginUserBean;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.NetUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 登录
 */
@BindLayoutById(layoutId = "fragment_sign_in")
public class SigninFragment extends BaseFragment {

    @BindViewById
    private EditText etId;

    @BindViewById
    private EditText etPassword;

    @BindViewById
    private TextView tvPrompt;

    private OnUserCenterEventListener mListener;

    private Dialog progressDialog;

    /**
     * Holds the latest sign-in request so onDestroy can unsubscribe it.
     */
    private Subscription subscription;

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
        // Registered when the view is created and unregistered in onDestroy; between the two,
        // network status events reach onNetStatusChange. A view created again on the same
        // instance finds it registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading the state here covers the first display, before any network event has arrived.
        int netStatus = NetUtils.getNetWorkState(mContext);
        AppUtils.showNetPrompt(tvPrompt, netStatus);

        // The entry written under "user" by a successful sign-in prefills the id with that user's
        // name; with no cached user the field is left as it is.
        UserBean userBean = (UserBean) ACache.get(mContext).getAsObject("user");
        if (userBean != null) {
            etId.setText(userBean.getName());
        }
    }


    @OnClickEvent(ids = {"btnSignUp"})
    public void onSignUpClick(View view) {
        //处理点击注册的逻辑

        mListener.onSignUpClick();
    }


    @OnClickEvent(ids = {"btnSignIn"})
    public void onSignInClick(View view) {
        //处理点击登录的逻辑

        String id = etId.getText().toString().trim();
        // The id and password are both trimmed, so a field of spaces counts as empty and
        // surrounding spaces are not sent; the password is checked only once the id passes.
        if (TextUtils.isEmpty(id)) {
            ToastUtils.textToast(mContext, R.string.sign_in_tips_id_requested);
            etId.requestFocus();
        } else {
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtils.textToast(mContext, R.string.sign_in_tips_pass_requested);
                etPassword.requestFocus();
            } else {

                doSignIn(id, password);
            }
        }
    }

    /**
     * Can be called directly with any id and password, which skips the empty checks in
     * onSignInClick.
     */
    public void doSignIn(String id, String password) {

        RetrofitManage retrofitManage = RetrofitManage.getInstance();
        ApiService apiService = retrofitManage.create(ApiService.class);
        // The request runs on a new thread and its callbacks on the main thread, where the dialog,
        // toasts and cache writes happen.
        subscription = apiService.signIn(id, password).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpRequestResultBean>() {

            @Override
            public void onStart() {
                // Kept in the field so onCompleted, onError and onDestroy can dismiss it.
                progressDialog = LoadingDialog.create(mContext, R.string.sign_in_tips_logging);
                progressDialog.show();
            }

            @Override
            public void onCompleted() {
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                ToastUtils.textToast(mContext, mContext.getText(R.string.sign_in_tips_login_failed) + "\n" + e.getMessage(),
                        ToastUtils.LENGTH_LONG);
            }

            @Override
            public void onNext(HttpRequestResultBean requestResultBean) {
                if (requestResultBean.isSuccess()) {
                    // A success flag without a parsable user in its content is still treated as a
                    // failed sign-in.
                    LoginUserBean loginUserBean = requestResultBean.getContentInstance(LoginUserBean.class);
                    if (loginUserBean != null) {
                        //登录成功
                        ACache mACache = ACache.get(mContext);
                        // These cache keys must match their readers; onResume reads "user" back to
                        // prefill the id.
                        mACache.put("user", loginUserBean.getUser());
                        mACache.put("token", loginUserBean.getToken());

                        YHSLApplication app = YHSLApplication.getInstance();
                        app.userBean = loginUserBean.getUser();
                        app.token = loginUserBean.getToken();

                        // The host is notified only after both stores are written, if the page
                        // is still attached to it.
                        if (mListener != null) {
                            mListener.onSignInClick();
                        }
                    } else {
                        ToastUtils.textToast(mContext, R.string.sign_in_tips_login_failed);
                    }
                } else {
                    // A refused sign-in shows the server's message and leaves the fields as they
                    // are.
                    ToastUtils.textToast(mContext, requestResultBean.message);
                }
            }
        });
    }

    @OnClickEvent(ids = {"btnReset"})
    public void onRestPassClick(View view) {
        //处理点击重置密码的逻辑

        mListener.onResetPassClick();
    }


    @OnClickEvent(ids={"tvPrompt"})
    public void onNetTipsClickEvent(View view) {
        AppUtils.openSettings(mContext);
    }

    @Override
    public void onDetach() {
        // Clearing the listener on detach is why onNext checks it for null before telling the
        // host.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        // A sign-in still running is dropped with its dialog, so no answer reaches a closed page.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 网络状态变化
     *
     * @param busEventNetStatus
     */
    @Subscribe
    public void onNetStatusChange(BusEventNetStatus busEventNetStatus) {
        // The event's netMobile value goes to the same prompt helper as the state read in
        // onResume.
        AppUtils.showNetPrompt(tvPrompt, busEventNetStatus.netMobile);
    }
}
