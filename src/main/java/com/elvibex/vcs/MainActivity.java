/*
 * Hosts the main screen and swaps one fragment at a time into a single container, chosen by the
 * string in currentTab: mine, new form, modify, viewer, saved, search or settings. Navigation
 * methods first set currentTab and then call switchTab, which can push that tab on the inherited
 * back stack; back() pops it to move back. Form actions are routed to whichever form fragment
 * matches currentTab, such as save, submit, video recording, OCR and QR scans, and scan results
 * return through onActivityResult. EventBus events on the main thread carry network changes, new
 * videos, re-login requests and server messages. On each resume with a network, the configuration
 * is loaded from cache and then downloaded; after that, rejected transactions are fetched and
 * queued uploads are restarted through UploadService.
 */
package com.elvibex.vcs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.intsig.idcardscan.sdk.ISCardScanActivity;
import com.intsig.idcardscan.sdk.ResultData;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations;
import com.elvibex.vcs.adapter.BusinessAttrAdapter;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.event.BusEventNetStatus;
import com.elvibex.vcs.event.BusEventReLogin;
import com.elvibex.vcs.event.BusEventServiceTextMsg;
import com.elvibex.vcs.event.BusEventStartOcr;
import com.elvibex.vcs.event.BusEventStartQR;
import com.elvibex.vcs.event.BusEventVideo;
import com.elvibex.vcs.fragment.main.BusinessFragment;
import com.elvibex.vcs.fragment.main.BusinessModifyFragment;
import com.elvibex.vcs.fragment.main.BusinessSavedFragment;
import com.elvibex.vcs.fragment.main.BusinessViewerFragment;
import com.elvibex.vcs.fragment.main.MineFragment;
import com.elvibex.vcs.fragment.main.SettingsFragment;
import com.elvibex.vcs.listener.OnIndexEventListener;
import com.elvibex.vcs.listener.SaveOrUploadListener;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.service.CheckUploadEnvironmentResult;
import com.elvibex.vcs.service.UploadService;
import com.elvibex.vcs.type.SwitchType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.NetUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.widget.IndexMenuPopup;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnIndexEventListener so fragments can ask it to open forms, record video and start
 * uploads. The TAB_ constants are the values held in currentTab and pushed on the back stack.
 */
@BindLayoutById(layoutId = "activity_main")
public class MainActivity extends TopBarActivity implements OnIndexEventListener {
    private static final int SDK_PERMISSION_REQUEST = 127;
    /**
     * Request code handed to AndPermission for the permission request started in initUI.
     */
    private static final int REQUEST_CODE_PERMISSION_SD = 100;
    public static final String TAB_MINE = "mine";
    public static final String TAB_BUSINESS = "business";
    public static final String TAB_BUSINESS_MODIFY = "business_modify";
    public static final String TAB_BUSINESS_VIEWER = "business_viewer";
    public static final String TAB_BUSINESS_SAVED = "business_saved";
    public static final String TAB_SETTINGS = "settings";
    public static final String TAB_SEARCH = "search";
    /**
     * Starts as TAB_MINE, so the switchTab call in initUI shows the mine tab first.
     */
    private String currentTab = TAB_MINE;
    private BusinessFragment mBusinessFragment;
    private BusinessModifyFragment mBusinessModifyFragment;
    private BusinessViewerFragment mBusinessViewerFragment;
    private BusinessSavedFragment mBusinessSavedFragment;
    /**
     * Search uses its own BusinessSavedFragment instance, separate from mBusinessSavedFragment, so
     * the saved list and the search view keep apart.
     */
    private BusinessSavedFragment mSearchFragment;
    private MineFragment mMineFragment;
    private SettingsFragment mSettingsFragment;
    private IndexMenuPopup mIndexMenuPopup;
    /**
     * Fragment most recently put in the container. checkRejectTransaction and onActivityResult
     * cast it according to currentTab, which holds because switchTab sets both together.
     */
    private BaseFragment currentFragment;
    @BindViewById
    private TextView tvPrompt;
    @BindViewById
    private TextView tvTabMine;
    @BindViewById
    private TextView tvTabSettings;
    /**
     * Passed to the new-form and modify fragments. Any tab other than TAB_BUSINESS is sent to the
     * modify fragment, so it must be called only while a form tab is showing.
     */
    private SaveOrUploadListener uploadListener = new SaveOrUploadListener() {
        @Override
        public void onSaveListener() {
            if (currentTab.equals(TAB_BUSINESS)) {
                mBusinessFragment.save();
            } else {
                mBusinessModifyFragment.save();
            }
        }

        @Override
        public void onUploadListener() {
            if (currentTab.equals(TAB_BUSINESS)) {
                mBusinessFragment.submit();
            } else {
                mBusinessModifyFragment.submit();
            }
        }
    };
    /**
     * Both outcomes are ignored, so the screen carries on whether or not the permissions are
     * granted.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_index, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items are hidden every time the menu is prepared. switchTab calls
        // invalidateOptionsMenu, so this runs again after each tab change.
        menu.findItem(R.id.actionSearch).setVisible(false);
        menu.findItem(R.id.actionMore).setVisible(false);
        // For these tabs, true is returned without the superclass, which keeps the menu with both
        // items hidden.
        if (currentTab.equals(TAB_MINE) || currentTab.equals(TAB_BUSINESS) || currentTab.equals(TAB_BUSINESS_MODIFY)) {
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.actionSearch) {
            // Search is reached only through this item, and it is recorded on the back stack like
            // any tab.
            currentTab = TAB_SEARCH;
            switchTab(true);
        } else if (id == R.id.actionMore) {
            if (currentTab.equals(TAB_BUSINESS) || currentTab.equals(TAB_BUSINESS_MODIFY)) {
                // The popup is built once and reused. Its callback is replaced on each tap and
                // reads currentTab only when an option is chosen.
                if (mIndexMenuPopup == null) {
                    mIndexMenuPopup = new IndexMenuPopup(mActivity);
                }
                mIndexMenuPopup.setCallBack(new IndexMenuPopup.CallBack() {
                    @Override
                    public void onOptionSeclected(int option) {
                        if (option == IndexMenuPopup.OPTION_SAVE) {
                            if (currentTab.equals(TAB_BUSINESS)) {
                                mBusinessFragment.save();
                            } else {
                                mBusinessModifyFragment.save();
                            }
                        } else if (option == IndexMenuPopup.OPTION_SUBMIT) {
                            if (currentTab.equals(TAB_BUSINESS)) {
                                mBusinessFragment.submit();
                            } else {
                                mBusinessModifyFragment.submit();
                            }
                        }
                    }
                });
                mIndexMenuPopup.show(mToolbar);
            }
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void getPermission() {
        // Asks for the camera, audio, storage, phone-state, calendar and filesystem permissions in
        // one request. Where a permission was denied before, the rationale listener shows the
        // library's explanation dialog before asking again.
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSION_SD)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MOUNT_FORMAT_FILESYSTEMS)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        AndPermission.rationaleDialog(MainActivity.this, rationale).show();
                    }
                })
                .start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void initTopBar(Bundle savedInstanceState) {
        // Default title. switchTab replaces it as soon as the first tab is shown.
        setCustomTitle(R.string.mine_title);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // Registers with ExitApplication so that exit() in back() can close it. Subscribes to
        // EventBus before any tab appears, asks for permissions, and then shows the mine tab with
        // a back-stack entry.
        ExitApplication.getInstance().addActivity(this);
        EventBus.getDefault().register(this);
        getPermission();
        switchTab(true);
    }

    private void checkRejectTransaction() {
        AppUtils.getInstance().getRejectTransactions(new AppUtils.RejectLoaderCallBack() {
            @Override
            public void onSuccess() {
                // The cast holds because switchTab always makes mMineFragment the current fragment
                // for TAB_MINE. On any other tab the fresh reject data is simply not shown yet.
                if (TextUtils.equals(currentTab, TAB_MINE)) {
                    ((MineFragment) currentFragment).update();
                }
            }

            @Override
            public void onFailed() {
            }
        }, false);
    }

    private void downloadConfig() {
        YHSLApplication yhslApplication = YHSLApplication.getInstance();
        // The cached configuration is installed first, so features reading mBasicConfigBean have a
        // value before the download below answers.
        BasicConfigBean configBean = (BasicConfigBean) ACache.get(mContext).getAsObject("baseconfig");
        if (configBean != null) {
            yhslApplication.mBasicConfigBean = configBean;
        }
        AppUtils.getInstance().init(mContext).getBaseConfig(new AppUtils.ConfigLoaderCallBack() {
            @Override
            public void onGetBasicConfigError() {
                // A failed configuration download sends the user to the sign-in page and finishes
                // this activity.
                runLoginPage();
            }

            @Override
            public void onGetBasicConfigSuccessful() {
                // Runs only after a successful download, so rejected transactions and restored
                // uploads work with the fresh configuration.
                checkRejectTransaction();
                restoreUpload();
            }
        }, false);
    }

    /**
     * Requeues the signed-in user's transactions in state 1, the state uploadTransaction itself
     * writes when it queues one. It does nothing without a user or a user name.
     */
    private void restoreUpload() {
        int uploadTaskCount = 0;
        YHSLApplication application = YHSLApplication.getInstance();
        if (application.userBean != null) {
            String userName = application.userBean.getName();
            if (!TextUtils.isEmpty(userName)) {
                List<TransactionBean> errorList = TransactionRepository.getByUserNameAndStatus(userName, 1);
                if (errorList != null && errorList.size() != 0) {
                    TransactionBean transactionBean;
                    for (int i = 0; i < errorList.size(); i++) {
                        transactionBean = errorList.get(i);
                        // isSwitch is false, so each restored row neither pops the back stack nor
                        // changes tab. Each true result, including rows already compressing video,
                        // counts toward the toast.
                        if (uploadTransaction(transactionBean.getId(), false)) {
                            uploadTaskCount++;
                        }
                    }
                    if (uploadTaskCount > 0) {
                        // Shows one toast with the total: for example, three rows queued out of
                        // four found gives a single message with 3.
                        ToastUtils.textToast(mContext, String.format(getText(R.string.tips_upload_restore).toString(), uploadTaskCount));
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the network banner on every resume. The configuration download, with its
        // follow-up reject check and upload restore, runs only when a connection exists.
        int netWorkStatus = NetUtils.getNetWorkState(mContext);
        AppUtils.showNetPrompt(tvPrompt, netWorkStatus);
        if (AppUtils.isNetConnect(netWorkStatus)) {
            downloadConfig();
        }
    }

    private void checkNetworkRestore(int netType) {
        // Type 1 always restores. Type 0 restores unless the only-Wi-Fi setting is on, in which
        // case a toast explains why nothing was sent. Any other value does nothing.
        if (netType == 1) {
            restoreUpload();
        } else if (netType == 0 && !SwitchType.isOnlyWifi(mContext)) {
            restoreUpload();
        } else if (netType == 0 && SwitchType.isOnlyWifi(mContext)) {
            ToastUtils.textToast(mContext, R.string.string_only_wifi_upload);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown, pairing with the register call in initUI.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Callers set currentTab before calling, so the tab pushed on the back stack is the one about
     * to be shown, not the one being left.
     */
    private void switchTab(boolean withAddBackStack) {
        YHSLApplication application = YHSLApplication.getInstance();
        UserBean userBean = application.userBean;
        if (withAddBackStack) {
            addToBackStack(currentTab);
        }
        // Makes onPrepareOptionsMenu run again for the new tab.
        invalidateOptionsMenu();
        // Both highlights are cleared first. Only mine, search and settings set one again, so
        // form, viewer and saved tabs show no highlighted tab.
        tvTabMine.setSelected(false);
        tvTabSettings.setSelected(false);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        if (currentTab.equals(TAB_MINE)) {
            tvTabMine.setSelected(true);
            // Without a signed-in user name, the plain title is used; otherwise, the title is
            // built from the user's display name.
            if (userBean == null || TextUtils.isEmpty(userBean.getName())) {
                setCustomTitle(R.string.mine_title);
            } else {
                setCustomTitle(getString(R.string.string_business_order, userBean.getCnName()));
            }
            // Fragments are created on first use and then kept, so returning to a tab reuses the
            // same instance and its state.
            if (mMineFragment == null) {
                mMineFragment = MineFragment.newInstance(0);
            }
            currentFragment = mMineFragment;
        } else if (currentTab.equals(TAB_SEARCH)) {
            tvTabMine.setSelected(true);
            setCustomTitle(R.string.search_title);
            if (mSearchFragment == null) {
                mSearchFragment = new BusinessSavedFragment();
            }
            currentFragment = mSearchFragment;
        } else if (currentTab.equals(TAB_BUSINESS)) {
            setCustomTitle(R.string.business_title);
            if (mBusinessFragment == null) {
                mBusinessFragment = new BusinessFragment();
                mBusinessFragment.setSaveOrUploadListener(uploadListener);
            }
            // Config attribute values are held by the application instance and shared between
            // forms. Values and stored row ids are blanked before the reset so a new form does not
            // start with earlier input or take over an opened draft's rows.
            clearCacheForNew();
            mBusinessFragment.reset(true);
            currentFragment = mBusinessFragment;
        } else if (currentTab.equals(TAB_BUSINESS_VIEWER)) {
            setCustomTitle(R.string.business_viewer_title);
            // Unlike the other tabs, these two never create their fragment here. They rely on
            // onOpenBusinessForm(long) having built it and set its arguments before currentTab was
            // changed.
            currentFragment = mBusinessViewerFragment;
        } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
            setCustomTitle(R.string.business_modify_title);
            currentFragment = mBusinessModifyFragment;
        } else if (currentTab.equals(TAB_BUSINESS_SAVED)) {
            setCustomTitle(R.string.business_saved_title);
            if (mBusinessSavedFragment == null) {
                mBusinessSavedFragment = new BusinessSavedFragment();
            }
            currentFragment = mBusinessSavedFragment;
        } else if (currentTab.equals(TAB_SETTINGS)) {
            tvTabSettings.setSelected(true);
            setCustomTitle(R.string.settings_title);
            if (mSettingsFragment == null) {
                mSettingsFragment = new SettingsFragment();
            }
            currentFragment = mSettingsFragment;
        }

        // commitNowAllowingStateLoss runs the replace at once, so currentFragment is attached when
        // this returns. It is also allowed after the activity state has been saved.
        ft.replace(R.id.mContainerView, currentFragment).commitNowAllowingStateLoss();
    }

    /**
     * Blanks every attribute value and id, and every OCR sub-attribute value and id, across all
     * products in the shared configuration. A null configuration or an empty product list leaves
     * everything as it is.
     */
    private void clearCacheForNew() {
        YHSLApplication application = YHSLApplication.getInstance();
        BasicConfigBean configBean = application.mBasicConfigBean;
        if (configBean != null) {
            List<ProductBean> productBeanList = configBean.getProductList();
            if (productBeanList != null && productBeanList.size() != 0) {
                for (ProductBean productBean : productBeanList) {
                    List<AttributeBean> attributeBeans = productBean.getAttributes();
                    if (attributeBeans == null || attributeBeans.size() < 0) {
                        continue;
                    }
                    for (AttributeBean bean : attributeBeans) {
                        bean.value = "";
                        bean.setId(null);
                        if (bean.getAttrOcr() != null && bean.getAttrOcr().size() > 0) {
                            for (AttrOcrAttr attr : bean.getAttrOcr()) {
                                attr.setValue("");
                                attr.setId(null);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving an unfinished form, as reported by canBack(), first asks for confirmation. Every
        // other tab goes straight back.
        if (currentTab.equals(TAB_BUSINESS)) {
            if (mBusinessFragment.canBack()) {
                back();
            } else {
                showTipsDialog(null);
            }
        } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
            if (mBusinessModifyFragment.canBack()) {
                back();
            } else {
                showTipsDialog(null);
            }
        } else {
            back();
        }
    }

    /**
     * A null tab means the dialog came from a back action; a tab name means the user tapped that
     * bottom tab. Cancel only closes the dialog.
     */
    private void showTipsDialog(final String tab) {
        new BaseDialog(mContext).setTitleText(R.string.tips_title)
                .setMessage(R.string.business_tips_exit)
                .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming discards the form's input before navigating, so returning later does
                // not show the abandoned data.
                if (currentTab.equals(TAB_BUSINESS)) {
                    mBusinessFragment.reset();
                } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
                    mBusinessModifyFragment.reset();
                }
                if (tab != null) {
                    currentTab = tab;
                    switchTab(true);
                } else {
                    back();
                }
            }
        }).show();
    }

    private void back() {
        // When the stack gives back no tab, the whole app is closed through ExitApplication;
        // otherwise, the popped tab is shown and pushed again.
        currentTab = popFormBackStack();
        if (TextUtils.isEmpty(currentTab)) {
            ExitApplication.getInstance().exit();
            finish();
        } else {
            switchTab(true);
        }
    }

    @Override
    public void onVideoRecordClick(String productId, boolean isHasVideo) {
        // Starts the capture screen with the frame size from createCaptureConfiguration. Output
        // goes to the SD path plus Android/data/<package name>/video.
        final CaptureConfiguration configuration = createCaptureConfiguration();
        File outDir = new File(VideoUtils.getSDPath() + File.separator + "Android" + File.separator + "data", MainActivity.this.getPackageName() + File.separator + "video");
        Intent intent = new Intent(mContext, VideoCaptureActivity.class);
        //为捕捉行为指定配置信息.
        intent.putExtra("extra_capture_config", configuration);
        intent.putExtra("product_id", productId);
        intent.putExtra("extra_has_original_video", isHasVideo);
        intent.putExtra("extra_video_file_path", outDir.getAbsolutePath());
        // Only the form tab in use passes its chosen insurance-type ids. From any other tab, the
        // extra is left out.
        if (currentTab.equals(TAB_BUSINESS)) {
            if (mBusinessFragment != null) {
                intent.putStringArrayListExtra("extra_has_tip_ids", mBusinessFragment.getInsuranceTypeChooseIds());
            }
        } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
            if (mBusinessModifyFragment != null) {
                intent.putStringArrayListExtra("extra_has_tip_ids", mBusinessModifyFragment.getInsuranceTypeChooseIds());
            }
        }
        startActivityForResult(intent, REQUEST_CORED);
    }

    @Override
    public void onOpenBusinessForm(long transactionId) {
        TransactionBean transactionBean = TransactionRepository.getById(transactionId);
        // Transactions in state 2 or 1 open read-only in the viewer. Any other state opens the
        // editable modify form.
        if (transactionBean.getState() == 2 || transactionBean.getState() == 1) {
            if (mBusinessViewerFragment == null) {
                mBusinessViewerFragment = BusinessViewerFragment.newInstance(transactionId);
            }
            Bundle bundle = new Bundle();
            bundle.putLong("transaction_id", transactionId);
            // Arguments are replaced on each call, so a cached fragment is pointed at the newly
            // chosen transaction.
            mBusinessViewerFragment.setArguments(bundle);
            currentTab = TAB_BUSINESS_VIEWER;
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("transaction_id", transactionId);
            if (mBusinessModifyFragment == null) {
                mBusinessModifyFragment = BusinessModifyFragment.newInstance(transactionId);
                // The listener is set only when the fragment is created, which is enough because
                // the same instance is reused later.
                mBusinessModifyFragment.setSaveOrUploadListener(uploadListener);
            }
            mBusinessModifyFragment.setArguments(bundle);
            currentTab = TAB_BUSINESS_MODIFY;
        }
        switchTab(true);
    }

    @Override
    public void onOpenBusinessForm() {
        currentTab = TAB_BUSINESS;
        switchTab(true);
    }

    @Override
    public void onBusinessFormSaved(long transactionId) {
        if (mBusinessSavedFragment == null) {
            mBusinessSavedFragment = new BusinessSavedFragment();
        }
        currentTab = TAB_BUSINESS_SAVED;
        // The saved tab is shown without a back-stack entry, so going back from it skips it.
        switchTab(false);
    }

    @Override
    public void onOpenMineForm() {
        if (mMineFragment == null) {
            mMineFragment = MineFragment.newInstance(0);
        }
        currentTab = TAB_MINE;
        switchTab(true);
    }

    @Override
    public boolean uploadTransaction(long transactionId, boolean isSwitch) {
        boolean result = false;
        TransactionBean transactionBean = TransactionRepository.getById(transactionId);
        if (transactionBean == null) {
            ToastUtils.textToast(mContext, R.string.tips_create_upload_task_failed);
        } else {
            CheckUploadEnvironmentResult checkUploadEnvironmentResult = UploadService.checkEnvironment(this);
            if (checkUploadEnvironmentResult.code == 0) {
                // The environment check has passed at this point.
                if (isSwitch && (currentTab.equals(TAB_BUSINESS) || currentTab.equals(TAB_BUSINESS_MODIFY))) {
                    // When the upload starts from a form tab, the top back-stack entry, pushed
                    // when that form was shown, is dropped. Restored uploads leave the form where
                    // it is.
                    if (backStack.size() > 0) {
                        // When the upload starts from a form tab, the top back-stack entry, pushed
                        // when that form was shown, is dropped, so back does not return to the
                        // submitted form. Restored uploads leave the stack alone.
                        backStack.pop();
                    }
                }
                // A row already compressing video is treated as in progress: true is returned
                // without starting the service again, and without switching tab even when isSwitch
                // is set.
                if (transactionBean.getUploadState() != null && transactionBean.getUploadState() == UploadState.STATUS_COMPRESS_VIDEO.getStatus()) {
                    result = true;
                } else {
                    // State and upload state are stored before the service starts, so the service
                    // and restoreUpload find the row queued.
                    transactionBean.setState(1);
                    transactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());
                    TransactionRepository.insertOrUpdate(transactionBean);
                    Intent intent = new Intent(MainActivity.this, UploadService.class);
                    intent.putExtra("transactionId", transactionId);
                    startService(intent);
                    if (isSwitch) {
                        openUploadingTab();
                    }
                    result = true;
                }
            } else {
                ToastUtils.textToast(MainActivity.this, checkUploadEnvironmentResult.describe + "\n" + getText(R.string.tips_create_upload_task_failed));
            }
        }
        return result;
    }

    /**
     * The argument 1 applies only when no MineFragment exists yet; an existing instance is reused
     * unchanged.
     */
    private void openUploadingTab() {
        if (mMineFragment == null) {
            mMineFragment = MineFragment.newInstance(1);
        }
        currentTab = TAB_MINE;
        switchTab(true);
    }

    /**
     * Reads the configured frame size as "WIDTHxHEIGHT". Both parts must parse as integers, and
     * the size is used only when each lies strictly between 100 and 2000. Otherwise, the 480p
     * preset keeps its current size.
     */
    private CaptureConfiguration createCaptureConfiguration() {
        PredefinedCaptureConfigurations.CaptureResolution resolution = PredefinedCaptureConfigurations.CaptureResolution.RES_480P;
        YHSLApplication application = YHSLApplication.getInstance();
        BasicConfigBean bean = application.mBasicConfigBean;
        if (bean != null) {
            String framesize = bean.framesize;
            if (!TextUtils.isEmpty(framesize)) {
                String[] framesizes = framesize.split("x");
                int width;
                int height;
                if (framesizes.length > 1) {
                    width = Integer.parseInt(framesizes[0]);
                    height = Integer.parseInt(framesizes[1]);
                    if (100 < width && width < 2000 && 100 < height && height < 2000) {
                        // compatible changes the shared RES_480P constant in place, and the
                        // configuration below is built from that same constant. The new size
                        // therefore takes effect and stays for later recordings.
                        compatible(resolution, width, height);
                    }
                }
            }
        }
        return new CaptureConfiguration(PredefinedCaptureConfigurations.CaptureResolution.RES_480P,
                PredefinedCaptureConfigurations.CaptureQuality.MEDIUM, -1, -1, true, false);
    }

    /**
     * Writes the size straight into the preset. For example, "1280x720" sets 1280 by 720, while a
     * width of exactly 640, as in "640x480", is widened to 853 by 480.
     */
    private void compatible(PredefinedCaptureConfigurations.CaptureResolution resolution, int width, int height) {
        if (width == 640) {
            resolution.width = 853;
        } else {
            resolution.width = width;
        }
        resolution.height = height;
    }

    @OnClickEvent(ids = {"tvTabMine", "tvTabBusiness", "tvTabSettings"})
    public void onClickEvent(View view) {
        switch (view.getId()) {
            case R.id.tvTabMine:
                // Tapping the tab already showing does nothing. Leaving an unfinished new form
                // asks first, and the dialog then switches to the tapped tab.
                if (currentTab.equals(TAB_MINE)) {
                    return;
                } else {
                    if (currentTab.equals(TAB_BUSINESS)) {
                        if (!mBusinessFragment.canBack()) {
                            showTipsDialog(TAB_MINE);
                            return;
                        }
                    }
                    currentTab = TAB_MINE;
                }
                break;
            case R.id.tvTabBusiness:
                // Tapping the business tab while any form or viewer is open does nothing;
                // otherwise, a fresh new form is opened.
                if (currentTab.equals(TAB_BUSINESS) || currentTab.equals(TAB_BUSINESS_MODIFY) || currentTab.equals(TAB_BUSINESS_VIEWER)) {
                    return;
                } else {
                    currentTab = TAB_BUSINESS;
                }
                break;
            case R.id.tvTabSettings:
                if (currentTab.equals(TAB_SETTINGS)) {
                    return;
                } else {
                    if (currentTab.equals(TAB_BUSINESS)) {
                        if (!mBusinessFragment.canBack()) {
                            showTipsDialog(TAB_SETTINGS);
                            return;
                        }
                    }
                    currentTab = TAB_SETTINGS;
                }
                break;
        }
        // Reached only after currentTab was changed, so every case that did not return switches
        // tab and pushes it.
        switchTab(true);
    }

    @OnClickEvent(ids = "tvPrompt")
    public void onNetTipsClickEvent(View view) {
        // Tapping the network banner opens the system settings.
        AppUtils.openSettings(mContext);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addVideoBean(BusEventVideo data) {
        // A video is handed only to the form tab now showing. Arriving on any other tab, it is
        // dropped.
        if (data.getVideoBean() != null) {
            if (currentTab.equals(TAB_BUSINESS) && mBusinessFragment != null) {
                mBusinessFragment.addVideoList(data.getVideoBean());
            } else if (currentTab.equals(TAB_BUSINESS_MODIFY) && mBusinessModifyFragment != null) {
                mBusinessModifyFragment.addVideoList(data.getVideoBean());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLogin(BusEventReLogin data) {
        ToastUtils.textToast(mContext, R.string.tip_user_invalid);
        Bundle bundle = new Bundle();
        bundle.putString("target_page", "sing_in");
        ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showServiceTextMsg(BusEventServiceTextMsg data) {
        String msg = data.getTextMsg();
        if (!TextUtils.isEmpty(msg)) {
            // Empty messages are ignored; others go through the once-only toast helper.
            ToastUtils.textToastOnce(mContext, msg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetStatusChange(BusEventNetStatus busEventNetStatus) {
        // The banner is always updated. Restoring uploads is tried only when the new state counts
        // as connected.
        AppUtils.showNetPrompt(tvPrompt, busEventNetStatus.netMobile);
        if (AppUtils.isNetConnect(busEventNetStatus.netMobile)) {
            checkNetworkRestore(busEventNetStatus.netMobile);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartQR(BusEventStartQR busEventStartQR) {
        // The attribute index travels in the scan intent and is read back from the result in
        // onActivityResult.
        int index = busEventStartQR.attrIndex;
        Intent scanIntent = new Intent(mContext, ScanBarcodeActivity.class);
        scanIntent.putExtra(ATTR_INDEX, index);
        startActivityForResult(scanIntent, START_QR);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartOCR(BusEventStartOcr busEventStartOcr) {
        // The scan result carries no attribute index, so it is kept in a field until
        // onActivityResult runs.
        ocrAttrIndex = busEventStartOcr.attrIndex;
        Intent intent = new Intent(mContext, ISCardScanActivity.class);
        intent.putExtra("EXTRA_KEY_IMAGE_FOLDER", mContext.getPackageName() + File.separator + "idcardscan");
        intent.putExtra("EXTRA_KEY_COLOR_MATCH", 0xFFFF0000);
        intent.putExtra("EXTRA_KEY_COLOR_NORMAL", 0xFF00FF00);
        intent.putExtra("EXTRA_KEY_APP_KEY", "YOUR_APP_KEY");
        intent.putExtra("EXTRA_KEY_TIPS", "请将身份证放在框内识别");
        startActivityForResult(intent, START_OCR);
    }

    /**
     * Index of the attribute whose OCR sub-fields receive the next ID-card scan.
     */
    private int ocrAttrIndex;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_OCR && data != null && resultCode == Activity.RESULT_OK) {
            final ResultData resultData = (ResultData) data.getSerializableExtra("EXTRA_KEY_RESULT");
            if (resultData == null) {
                ToastUtils.textToast(mContext, R.string.tip_unknown_error);
                return;
            }
            // Only the front side of the card carries these fields, so a back-side scan is refused
            // with a prompt.
            if (!resultData.isFront()) {
                ToastUtils.textToast(mContext, R.string.tip_scan_front);
                return;
            }
            List<AttributeBean> attrBeans = null;
            BusinessAttrAdapter mAttrAdapter = null;
            if (currentTab.equals(TAB_BUSINESS)) {
                attrBeans = ((BusinessFragment) currentFragment).getAttrList();
                mAttrAdapter = ((BusinessFragment) currentFragment).getmAttrAdapter();
            } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
                attrBeans = ((BusinessModifyFragment) currentFragment).getAttrList();
                mAttrAdapter = ((BusinessModifyFragment) currentFragment).getmAttrAdapter();
            } else {
                return;
            }
            // Guards against an index that the list no longer reaches, for example a form rebuilt
            // while the scanner was open.
            if (attrBeans != null && attrBeans.size() > ocrAttrIndex) {
                List<AttrOcrAttr> ocrAttrs = attrBeans.get(ocrAttrIndex).getAttrOcr();
                if (ocrAttrs != null) {
                    for (AttrOcrAttr mAttr : ocrAttrs) {
                        // Sub-fields are matched by key suffix, so a key such as "holder_name"
                        // takes the scanned name. A key matching no suffix is left unchanged.
                        if (mAttr.getKey().endsWith("no")) {
                            mAttr.setValue(resultData.getId());
                        }
                        if (mAttr.getKey().endsWith("name")) {
                            mAttr.setValue(resultData.getName());
                        }
                        if (mAttr.getKey().endsWith("sex")) {
                            mAttr.setValue(resultData.getSex());
                        }
                        if (mAttr.getKey().endsWith("birthday")) {
                            mAttr.setValue(resultData.getBirthday());
                        }
                        if (mAttr.getKey().endsWith("address")) {
                            mAttr.setValue(resultData.getAddress());
                        }
                        if (mAttr.getKey().endsWith("national")) {
                            mAttr.setValue(resultData.getNational());
                        }
                    }
                    // The adapter is told to redraw so the filled values appear in the list.
                    if (mAttrAdapter != null) {
                        mAttrAdapter.notifyDataSetChanged();
                    }
                }

            }
            return;
        } else if (requestCode == START_QR && data != null && resultCode == Activity.RESULT_OK) {
            BusinessAttrAdapter mAttrAdapter = null;
            if (currentTab.equals(TAB_BUSINESS)) {
                mAttrAdapter = ((BusinessFragment) currentFragment).getmAttrAdapter();
            } else if (currentTab.equals(TAB_BUSINESS_MODIFY)) {
                mAttrAdapter = ((BusinessModifyFragment) currentFragment).getmAttrAdapter();
            } else {
                return;
            }
            String qrResult = data.getStringExtra(QR_STRING);
            // Read back from the result with -1 as default. Empty results are ignored.
            int attrIndex = data.getIntExtra(ATTR_INDEX, -1);
            if (!TextUtils.isEmpty(qrResult)) {
                mAttrAdapter.update(attrIndex, qrResult);
            }
        }
    }

    /**
     * Consumes back-key presses here: the first shows a toast, and a second within 2000 ms moves
     * the task to the background instead of finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // For example, a press at 10,000 ms and a second press at 11,500 ms send the task
            // back. A second press at 12,500 ms only shows the toast again and resets the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                exitTime = System.currentTimeMillis();
                ToastUtils.textToast(this, R.string.string_app_exit);
            } else {
                moveTaskToBack(true);
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Starts at 0, so the first back press always shows the toast.
     */
    private long exitTime = 0;
    public static final String ATTR_INDEX = "ATTR_INDEX";
    /**
     * Request codes for the OCR, QR and video screens. They differ from each other, so
     * onActivityResult can tell the results apart.
     */
    public static final int START_OCR = 1010;
    public static final int START_QR = 1006;
    private static final int REQUEST_CORED = 1030;
    public static final String QR_STRING = "QR_STRING";

    /**
     * Opens the sign-in page and finishes this activity. It is used when the configuration
     * download fails.
     */
    public void runLoginPage() {
        Bundle bundle = new Bundle();
        bundle.putString("target_page", "sing_in");
        ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
        finish();
    }
}
