/*
 * Settings page. On view creation it shows the cache size, the stored wifi-only upload choice and
 * the app version. Clicks on the share, change-password, cache and sign-out views all go through
 * onEventClick, which branches on the view id. Sign-out first looks up the current user's status-1
 * transactions: if any exist it only shows a toast; otherwise it asks for confirmation, then
 * clears the in-memory token and user, removes the cached token, opens the sign-in page and
 * finishes the activity. Clearing the cache resets the size label once the clear completes.
 */
package com.elvibex.vcs.fragment.main;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.elvibex.vcs.R;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.manager.CacheManager;
import com.elvibex.vcs.type.SwitchType;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.utils.AppConfig;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.xjf.repository.utils.AppInfo;

import java.util.List;

import rx.Subscriber;

/**
 * 设置页
 */
@BindLayoutById(layoutId = "fragment_settings")
public class SettingsFragment extends BaseFragment {
    @BindViewById
    private TextView btnVersionNum;
    @BindViewById
    private TextView tvCache;
    @BindViewById
    private SwitchButton mSwitchButton;

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        // 显示缓存大小
        tvCache.setText(CacheManager.getInstance().calculateCacheSize());
        // 加载wifi设置
        loadWifiSwitch();
        // 加载版本号
        loadVersion();
    }

    /**
     * 加载wifi开关按钮
     */
    private void loadWifiSwitch() {
        // 加载wifi设置
        mSwitchButton.setChecked(SwitchType.isOnlyWifi(mContext));
        // Wifi开关监听
        mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The boolean is mapped to a SwitchType and saved as the enum constant's name
                // under "only_wifi_upload".
                SwitchType switchType = SwitchType.byCheckedToObj(isChecked);
                AppConfig.getInstance().save("only_wifi_upload", switchType.name());
            }
        });
    }

    /**
     * 加载版本
     */
    private void loadVersion() {
        // The version name from the app info is formatted into the version label.
        AppInfo appInfo = AppUtils.getAppInfo(getActivity());
        // 显示版本
        btnVersionNum.setText(getString(R.string.string_version_number, appInfo.getVersionName()));
    }

    /**
     * Views are named by string id in the annotation, while the body compares R.id values, so the
     * two lists must name the same views.
     */
    @OnClickEvent(ids = {
            "btnShare", "btnChangePass", "lnlCache", "btnSignOut"
    })
    public void onEventClick(View view) {
        int id = view.getId();
        // One bundle is created per click; for sign-out it is passed on, and the dialog later adds
        // the target page to it.
        Bundle bundle = new Bundle();

        if (id == R.id.btnChangePass) {
            // 修改密码
            bundle.putString("target_page", "reset_pass");
            bundle.putInt("open_type", UserCenterActivity.OPEN_TYPE_CHANGE_PWD);
            ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
        } else if (id == R.id.btnShare) {
            // 分享
            bundle.putString("target_page", "share");
            ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
        } else if (id == R.id.lnlCache) {
            clearCache();
        } else if (id == R.id.btnSignOut) {
            exitFirstCheck(bundle);
        }
    }

    /**
     * A missing user or an empty name skips the check and goes straight to the confirmation
     * dialog. Only a non-empty list of status-1 (uploading) transactions blocks it; for example,
     * one uploading transaction gives a toast and no dialog.
     */
    private void exitFirstCheck(Bundle bundle) {
        YHSLApplication application = YHSLApplication.getInstance();

        if (application.userBean == null) {
            exitLogin(bundle);

            return;
        }

        String userName = application.userBean.getName();

        if (TextUtils.isEmpty(userName)) {
            exitLogin(bundle);

            return;
        }

        List<TransactionBean> transactionList = TransactionRepository.getByUserNameAndStatus(userName, 1);

        if (transactionList == null || transactionList.size() == 0) {
            exitLogin(bundle);

            return;
        }

        ToastUtils.textToast(mContext, R.string.string_current_task_uploading);
    }

    /**
     * 退出登陆
     */
    private void exitLogin(final Bundle bundle) {
        // 提示点击确定退到登录页面
        final BaseDialog mBaseDialog = new BaseDialog(mContext);

        // Cancel only dismisses the dialog; all sign-out steps run in the OK handler.
        mBaseDialog
                .setTitleText(R.string.tips_title)
                .setMessage(R.string.settings_tips_logout)
                .setButton(0, R.string.btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mBaseDialog.dismiss();
                            }
                        })
                .setButton(2, R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The in-memory token and user are cleared before the cached token
                                // is removed and the sign-in page is opened.
                                mBaseDialog.dismiss();
                                YHSLApplication app = YHSLApplication.getInstance();
                                // token置空
                                app.token = "";
                                // user置空
                                app.userBean = null;
                                // 移除缓存
                                ACache.get(mContext).remove("token");
                                // Sign out
                                bundle.putString("target_page", "sing_in");
                                // The hosting activity is finished right after the sign-in page is
                                // started, so back navigation does not return to it.
                                ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
                                // 移除当前Activity
                                mActivity.finish();
                            }
                        }).show();
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // The label becomes "0KB" only in onCompleted; on an error the old size stays shown, and
        // the values passed to onNext are ignored.
        CacheManager.getInstance().clear(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                tvCache.setText("0KB");
            }

            @Override
            public void onError(Throwable e) {
                // Do nothing
            }

            @Override
            public void onNext(String s) {
                // Do nothing
            }
        });
    }
}
