/*
 * Hosts the account screens (sign-up, sign-in, the three password-reset steps, share and profile)
 * in one container, choosing among them by the string key in targetPage. Intent extras give the
 * starting key, the open type (change password or forgot password) and whether leaving the last
 * page exits the whole app. getExtraData must set targetPage before initTopBar, initUI and the
 * menu callbacks read it. Every switch goes through openPage, which records the key with
 * addToBackStack, sets the toolbar and swaps in a fragment created on first use. Fragment
 * callbacks and the Back key only change targetPage and call openPage again.
 */
package com.elvibex.vcs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.fragment.usercenter.PassResetEmailFragment;
import com.elvibex.vcs.fragment.usercenter.PassResetFragment;
import com.elvibex.vcs.fragment.usercenter.PassResetVerificationFragment;
import com.elvibex.vcs.fragment.usercenter.ProfileFragment;
import com.elvibex.vcs.fragment.usercenter.ShareFragment;
import com.elvibex.vcs.fragment.usercenter.SigninFragment;
import com.elvibex.vcs.fragment.usercenter.SignupFragment;
import com.elvibex.vcs.listener.OnUserCenterEventListener;
import com.elvibex.vcs.model.http.RegisterParamBean;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.util.HashMap;

/**
 * 用户中心(注册、登录、重置密码、分享、个人资料)界面
 */
@BindLayoutById(layoutId = "activity_container")
public class UserCenterActivity extends TopBarActivity implements OnUserCenterEventListener, PlatformActionListener {

    public static final String EXTRA_TARGET_PAGE = "target_page";
    public static final String EXTRA_IS_EXIT_APP = "is_exit_app";
    public static final String EXTRA_OPEN_TYPE = "open_type";

    /**
     * 注册界面的标识
     */
    public static final String TARGET_PAGE_SING_UP = "sing_up";
    /**
     * 登录界面的标识
     */
    public static final String TARGET_PAGE_SING_IN = "sing_in";
    /**
     * 重置密码界面的标识
     */
    public static final String TARGET_PAGE_RESET_PASS = "reset_pass";
    /**
     * 手机号码界面的标识
     */
    public static final String TARGET_PAGE_RESET_PASS_TELEPHONE = "reset_pass_telephone";
    /**
     * 验证码界面的标识
     */
    public static final String TARGET_PAGE_RESET_PASS_VERIFICATION = "reset_pass_verification";
    /**
     * 分享界面的标识
     */
    public static final String TARGET_PAGE_SHARE = "share";
    /**
     * 个人资料界面的标识
     */
    public static final String TARGET_PAGE_PROFILE = "profile";
    /**
     * 设置-更改密码
     */
    public static final int OPEN_TYPE_CHANGE_PWD = 0x10;
    /**
     * 忘记密码
     */
    public static final int OPEN_TYPE_FORGET_PWD = OPEN_TYPE_CHANGE_PWD + 1;

    /**
     * Key of the page on screen; it stays null until getExtraData finds one in the intent.
     */
    private String targetPage;
    /**
     * Defaults to the forgot-password flow when the intent carries no open type.
     */
    private int openType = OPEN_TYPE_FORGET_PWD;
    /**
     * When true, leaving the last page ends the whole app through ExitApplication instead of just
     * finishing this activity.
     */
    private boolean isExitApp = false;

    /**
     * Fragments are kept in fields and created only on first use, so a page opened again, for
     * example via Back, reuses the same instance.
     */
    private SigninFragment mSigninFragment;
    private SignupFragment mSignupFragment;
    private ProfileFragment mProfileFragment;
    private ShareFragment mShareFragment;
    private PassResetFragment mPassResetFragment;
    private PassResetVerificationFragment mPassResetVerificationFragment;
    private PassResetEmailFragment mPassResetTelephoneFragment;
    private BaseFragment currentFragment;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_user_center, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Next is hidden by default. It is shown only on the three reset steps, and only outside
        // the change-password flow.
        menu.findItem(R.id.actionNext).setVisible(false);
        if (targetPage.equals(TARGET_PAGE_RESET_PASS_TELEPHONE) || targetPage.equals(TARGET_PAGE_RESET_PASS_VERIFICATION) ||
                targetPage.equals(TARGET_PAGE_RESET_PASS)) {
            if (openType != OPEN_TYPE_CHANGE_PWD) {
                menu.findItem(R.id.actionNext).setVisible(true);
                return true;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.actionNext) {
            // Next forwards to the visible step fragment's own next(). Each of these fields was
            // created by openPage when its page was shown.
            if (targetPage.equals(TARGET_PAGE_RESET_PASS_TELEPHONE)) {
                mPassResetTelephoneFragment.next();
            } else if (targetPage.equals(TARGET_PAGE_RESET_PASS_VERIFICATION)) {
                mPassResetVerificationFragment.next();
            } else if (targetPage.equals(TARGET_PAGE_RESET_PASS)) {
                mPassResetFragment.next();
            }
        }
        // The superclass is still called after Next has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void getExtraData() {
        Intent intent = getIntent();
        // A missing or empty page key closes the activity, because no screen could be chosen.
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra(EXTRA_TARGET_PAGE))) {
            finish();
            return;
        }
        targetPage = intent.getStringExtra(EXTRA_TARGET_PAGE);
        openType = intent.getIntExtra(EXTRA_OPEN_TYPE, OPEN_TYPE_FORGET_PWD);
        isExitApp = intent.getBooleanExtra(EXTRA_IS_EXIT_APP, false);
    }

    @Override
    protected void initTopBar(Bundle savedInstanceState) {
        if (TextUtils.isEmpty(targetPage)) {
            finish();
            return;
        }
        if (targetPage.equals(TARGET_PAGE_SING_UP)) {
            setCustomTitle(R.string.sign_up_title);
            // Only sign-up shows the pitch, labelled with the sign-in title, which links to the
            // sign-in page.
            setCustomPitch(R.string.sign_in_title);
        } else if (targetPage.equals(TARGET_PAGE_SING_IN)) {
            setCustomTitle(R.string.sign_in_title);
            displayCustomPitch(View.GONE);
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS) || targetPage.equals(TARGET_PAGE_RESET_PASS_TELEPHONE) ||
                targetPage.equals(TARGET_PAGE_RESET_PASS_VERIFICATION)) {
            setCustomTitle(R.string.reset_pass_title);
            displayCustomPitch(View.GONE);
        } else if (targetPage.equals(TARGET_PAGE_SHARE)) {
            setCustomTitle(R.string.share_title);
            displayCustomPitch(View.GONE);
        } else if (targetPage.equals(TARGET_PAGE_PROFILE)) {
            setCustomTitle(R.string.profile_title);
            displayCustomPitch(View.GONE);
        }
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Without a target page initTopBar has finished the activity, and no page is opened.
        if (TextUtils.isEmpty(targetPage)) {
            return;
        }
        ShareSDK.initSDK(this);
        openPage();
        ExitApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 根据targetPage的值，打开相应的界面
     */
    private void openPage() {
        // Each open records its key; onBackPressed later reads keys back through popFormBackStack.
        addToBackStack(targetPage);
        // The pitch is hidden first; only the sign-up branch turns it back on.
        displayCustomPitch(View.GONE);
        // This makes the menu be prepared again, so onPrepareOptionsMenu decides Next for the new
        // page.
        invalidateOptionsMenu();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        if (targetPage.equals(TARGET_PAGE_SING_UP)) {
            mToolbar.setTag(targetPage);
            setCustomTitle(R.string.sign_up_title);
            displayCustomPitch(View.VISIBLE);
            if (mSignupFragment == null) {
                mSignupFragment = new SignupFragment();
            }
            currentFragment = mSignupFragment;
        } else if (targetPage.equals(TARGET_PAGE_SING_IN)) {
            setCustomTitle(R.string.sign_in_title);
            if (mSigninFragment == null) {
                mSigninFragment = new SigninFragment();
            }
            currentFragment = mSigninFragment;
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS_TELEPHONE)) {
            setCustomTitle(R.string.reset_pass_title);
            displayCustomPitch(View.GONE);
            if (mPassResetTelephoneFragment == null) {
                mPassResetTelephoneFragment = new PassResetEmailFragment();
            }
            currentFragment = mPassResetTelephoneFragment;
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS_VERIFICATION)) {
            setCustomTitle(R.string.reset_pass_title);
            displayCustomPitch(View.GONE);
            if (mPassResetVerificationFragment == null) {
                mPassResetVerificationFragment = new PassResetVerificationFragment();
            }
            currentFragment = mPassResetVerificationFragment;
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS)) {
            // Open type 0x11 (forgot) gets the reset title and 0x10 (change) the settings title;
            // any other value leaves the title unchanged.
            if (openType == OPEN_TYPE_FORGET_PWD) {
                setCustomTitle(R.string.reset_pass_title);
            } else if (openType == OPEN_TYPE_CHANGE_PWD) {
                setCustomTitle(R.string.settings_label_pass);
            }
            displayCustomPitch(View.GONE);
            if (mPassResetFragment == null) {
                // The fragment is created once with the openType of that moment and reused
                // afterwards.
                mPassResetFragment = PassResetFragment.newInstance(openType);
            }
            currentFragment = mPassResetFragment;
        } else if (targetPage.equals(TARGET_PAGE_SHARE)) {
            if (mShareFragment == null) {
                mShareFragment = new ShareFragment();
            }
            currentFragment = mShareFragment;
        } else if (targetPage.equals(TARGET_PAGE_PROFILE)) {
            if (mProfileFragment == null) {
                mProfileFragment = new ProfileFragment();
            }
            currentFragment = mProfileFragment;
        }
        // If no branch matched, currentFragment still holds the previous page, which is put back.
        // commitAllowingStateLoss lets the swap run even after the state was saved, though that
        // change can be lost if the activity is restored.
        ft.replace(R.id.mContainerView, currentFragment).commitAllowingStateLoss();
    }

    /**
     * 点击【登录】，显示登录界面
     */
    @OnClickEvent(ids = {"tvPitch"})
    public void onSignInClick(View view) {
        // Clicking the pitch on sign-up jumps to sign-in.
        targetPage = TARGET_PAGE_SING_IN;
        openPage();
    }

    @Override
    public void onBackPressed() {
        // An empty key means no page is left, so Back closes this activity, or the whole app when
        // isExitApp is set.
        targetPage = popFormBackStack();
        if (TextUtils.isEmpty(targetPage)) {
            if (!isExitApp) {
                finish();
            } else {
                ExitApplication.getInstance().exit();
            }
        } else {
            openPage();
        }
    }

    @Override
    public void onSignUpClick() {
        targetPage = TARGET_PAGE_SING_UP;
        openPage();
    }

    @Override
    public void onSignUpDoneClick(RegisterParamBean paramBean) {
        // Finishing sign-up sends the user to sign-in; it does not sign them in directly.
        targetPage = TARGET_PAGE_SING_IN;
        openPage();
    }

    @Override
    public void onSignInClick() {
        // A successful sign-in leaves the user center for the main screen.
        goToMain();
    }

    @Override
    public void onResetPassClick() {
        targetPage = TARGET_PAGE_RESET_PASS_TELEPHONE;
        openPage();
    }

    @Override
    public void onStepToNextClick() {
        // The reset flow runs telephone, then verification, then reset: each Next moves one step
        // forward and opens that page.
        if (targetPage.equals(TARGET_PAGE_RESET_PASS_TELEPHONE)) {
            targetPage = TARGET_PAGE_RESET_PASS_VERIFICATION;
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS_VERIFICATION)) {
            targetPage = TARGET_PAGE_RESET_PASS;
        } else if (targetPage.equals(TARGET_PAGE_RESET_PASS)) {
            // In the change-password flow the last step just closes the activity and goes back to
            // settings.
            if (openType == OPEN_TYPE_CHANGE_PWD) {
                finish();
                return;
            }
            // In the forgot-password flow the three reset keys are popped, so Back from sign-in
            // does not go back through the reset steps.
            popFormBackStack(TARGET_PAGE_RESET_PASS);
            popFormBackStack(TARGET_PAGE_RESET_PASS_VERIFICATION);
            popFormBackStack(TARGET_PAGE_RESET_PASS_TELEPHONE);
            targetPage = TARGET_PAGE_SING_IN;
        }
        openPage();
    }

    /**
     * 打开主页面
     */
    private void goToMain() {
        ActivityUtils.switchActivity(mContext, MainActivity.class);
        // Finishing means Back on the main screen does not return to the account pages.
        finish();
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {

    }

    @Override
    public void onCancel(Platform platform, int action) {

    }
}
