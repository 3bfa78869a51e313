/*
 * Routes each launch to its first screen. When the cached first-run flag is missing or "true", it
 * stores "false" and opens the splash guide. Otherwise it restores the cached user and token into
 * the application singleton and opens the main screen, or the sign-in page if either is missing.
 * It finishes itself right after routing, so it never stays on screen.
 */
package com.elvibex.vcs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.utils.ActivityUtils;

/**
 * 处理启动的activity
 */
public class DispatchActivity extends Activity {

    private static final String IS_FIRST_INIT = "is_first_init";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACache mACache = ACache.get(this);
        String isFirstInit = mACache.getAsString(IS_FIRST_INIT);
        // An empty flag means nothing was cached yet, so a fresh install is treated as a first
        // run.
        if (TextUtils.isEmpty(isFirstInit) || isFirstInit.equals("true")) { // 闪屏界面
            // The flag is written before the switch, so the splash guide is only offered on this
            // one launch.
            mACache.put(IS_FIRST_INIT, "false");
            ActivityUtils.switchActivity(DispatchActivity.this, SplashActivity.class);
        } else { // 注册、登录界面
            YHSLApplication app = YHSLApplication.getInstance();
            app.userBean = (UserBean) mACache.getAsObject("user");
            app.token = mACache.getAsString("token");
            // Both a non-empty token and a user object are needed to skip sign-in; if either one
            // is missing, the sign-in page opens.
            if (TextUtils.isEmpty(app.token) || app.userBean == null) {
                Bundle bundle = new Bundle();
                bundle.putString(UserCenterActivity.EXTRA_TARGET_PAGE, UserCenterActivity.TARGET_PAGE_SING_IN);
                ActivityUtils.switchActivity(DispatchActivity.this, UserCenterActivity.class, bundle);
            } else {
                ActivityUtils.switchActivity(DispatchActivity.this, MainActivity.class);
            }
        }
        ExitApplication.getInstance().addActivity(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        ExitApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
