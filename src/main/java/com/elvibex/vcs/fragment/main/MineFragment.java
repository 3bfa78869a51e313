/*
 * Lists the signed-in user's transactions for one of three upload statuses in a RecyclerView
 * inside a pull-to-refresh layout. The starting status comes from the arguments and checks a radio
 * tab. Each reload (tab change, resume while visible, or a BusEventUpdate of type
 * EVENT_TYPE_UPDATE) clears transactionList, refills it from the repository by user name and
 * status, notifies the adapter and toggles the empty hint. The adapter is built on that same list
 * object, which is only ever cleared and refilled in place. On the uploading tab,
 * BusEventUploadState events update the matching row and drop a transaction whose state becomes 2.
 * Event delivery is limited to the window between onStart and onStop, and the host activity must
 * implement OnIndexEventListener.
 */
package com.elvibex.vcs.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.elvibex.vcs.R;
import com.elvibex.vcs.UserCenterActivity;
import com.elvibex.vcs.adapter.TransactionAdapter;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.event.BusEventUpdate;
import com.elvibex.vcs.event.BusEventUploadState;
import com.elvibex.vcs.listener.OnIndexEventListener;
import com.elvibex.vcs.type.DeleteType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *
 * 我的业务Fragment
 */
@BindLayoutById(layoutId = "fragment_mine")
public class MineFragment extends BaseFragment implements  OnRefreshListener, OnLoadMoreListener {

    /**
     * Argument key for the starting tab, read once in viewCreated.
     */
    public static final String ARG_STATUS  = "arg_status";
    /**
     * 0 = not uploaded, 1 = uploading, 2 = uploaded, following the tab comments; it selects the
     * repository query, which refresh action runs and whether upload-state events apply.
     */
    private int status;

    @BindViewById
    private RadioGroup rgTab;
    @BindViewById
    private TextView tvEmpty;
    @BindViewById
    private RadioButton rbTabNotUploaded; // 待上传
    @BindViewById
    private RadioButton rbTabUploading; // 上传中
    @BindViewById
    private RadioButton rbTabUploaded; // 已上传

    @BindViewById(id = "swipe_target")
    private RecyclerView mRecyclerView;
    private OnIndexEventListener mListener;
    /**
     * Created once and never reassigned, because the adapter is handed this exact object and is
     * only notified after in-place changes.
     */
    private List<TransactionBean> transactionList = new ArrayList<>();
    private TransactionAdapter mTransactionAdapter;
    private SwipeToLoadLayout swipeToLoadLayout;

    public static MineFragment newInstance(int status) {
        MineFragment mMineFragment = new MineFragment();

        Bundle bundleArgs = new Bundle();
        bundleArgs.putInt(ARG_STATUS, status);
        mMineFragment.setArguments(bundleArgs);

        return mMineFragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mListener = (OnIndexEventListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString()
                    + " must implement OnUserCenterEventListener");
        }
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing argument falls back to tab 0.
            status = bundle.getInt(ARG_STATUS, 0);
        }

        // initUI loads the first list before the tab is checked, and the change listener is
        // attached only afterwards. That way the initial setChecked does not reach
        // checkedChangedStatus, whose click helpers use swipeToLoadLayout, which is not assigned
        // until later in this method.
        initUI();
        setCurrentTab(status);

        // tab点击事件
        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,@IdRes int checkedId) {
                checkedChangedStatus(checkedId);
            }
        });

        showEmptyView();

        /**
         * 设置下拉刷新
         */
        swipeToLoadLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);
        // Load-more is off for every tab; whether pull-to-refresh is available is switched per tab
        // by the click helpers.
        swipeToLoadLayout.setLoadMoreEnabled(false);
        swipeToLoadLayout.setOnRefreshListener(this);
        swipeToLoadLayout.setOnLoadMoreListener(this);
    }

    /**
     * 设置当前展示Tab
     * @param status
     */
    public void setCurrentTab(int status) {
        this.status = status;

        if (status == 0) {
            rbTabNotUploaded.setChecked(true);
        } else if (status == 1) {
            rbTabUploading.setChecked(true);
        } else if (status == 2) {
            rbTabUploaded.setChecked(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateTransaction(BusEventUpdate event) {
        if (event != null) {
            switch (event.getEventBusType()) {
                case EVENT_TYPE_UPDATE:
                    invalid();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With no user it opens the sign-in page with the exit flag, shows a toast and removes the
     * cached user and token. It then returns before the layout manager and adapter are set, which
     * is why later code null-checks mTransactionAdapter.
     */
    private void initUI() {
        YHSLApplication app = YHSLApplication.getInstance();

        if (app.userBean == null) {
            Bundle bundle = new Bundle();
            bundle.putString("target_page", "sing_in");
            bundle.putBoolean("is_exit_app", true);
            ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
            ToastUtils.textToast(mContext, R.string.tip_user_invalid);
            ACache mACache = ACache.get(mContext);
            // 清除缓存
            mACache.remove("user");
            mACache.remove("token");

            return;
        }

        String userName = app.userBean.getName();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        transactionList.clear();
        transactionList.addAll(TransactionRepository.getByUserNameAndStatus(userName, status));
        mTransactionAdapter = new TransactionAdapter(mContext, transactionList);
        mRecyclerView.setAdapter(mTransactionAdapter);
        // The adapter receives the host activity's listener captured in onAttach.
        mTransactionAdapter.setListener(mListener);
    }



    /**
     * The list, and with it the empty hint, is reloaded only while this fragment is the visible
     * page. It is cleared before the user check, so with no user it is left empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            transactionList.clear();
            YHSLApplication app = YHSLApplication.getInstance();

            if (app.userBean == null) {
                return;
            }

            String userName = app.userBean.getName();

            transactionList.addAll(TransactionRepository.getByUserNameAndStatus(userName, status));

            if (mTransactionAdapter != null) {
                mTransactionAdapter.notifyDataSetChanged();
            }
            showEmptyView();
        }
    }

    /**
     * 视图状态切换
     * @param checkedId
     */
    private void checkedChangedStatus(@IdRes int checkedId) {
        // Each click helper sets status before invalid runs, so the reload below queries the newly
        // selected tab.
        switch (checkedId) {
            case R.id.rbTabNotUploaded:
                // 待上传
                notUploadedClick();
                break;
            case R.id.rbTabUploading:
                // 上传中
                uploadingClick();
                break;
            case R.id.rbTabUploaded:
                // 已上传
                uploadedClick();
                break;
            default:
                break;
        }

        invalid();
    }

    /**
     * Reloads the current tab from the repository. With no usable user, getUserName has already
     * opened the sign-in page and returns null, and that null is still passed to the query.
     */
    public void invalid() {
        String userName = getUserName();

        transactionList.clear();
        transactionList.addAll(TransactionRepository.getByUserNameAndStatus(userName, status));

        if (mTransactionAdapter != null) {
            mTransactionAdapter.notifyDataSetChanged();
        }

        showEmptyView();
    }

    @Nullable
    private String getUserName() {
        YHSLApplication app = YHSLApplication.getInstance();

        if (app.userBean == null || app.userBean.getName() == null) {
            Bundle bundle = new Bundle();
            bundle.putString("target_page", "sing_in");
            bundle.putBoolean("is_exit_app", true);
            ActivityUtils.switchActivity(mContext, UserCenterActivity.class, bundle);
            ToastUtils.textToast(mContext, R.string.tip_user_invalid);
            ACache mACache = ACache.get(mContext);
            // 清除缓存
            mACache.remove("user");
            mACache.remove("token");

            return null;
        }

        return app.userBean.getName();
    }

    /**
     * Only notifies the adapter; it does not query the repository again.
     */
    public void update() {
        if (mTransactionAdapter != null) {
            mTransactionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示空视图
     */
    private void showEmptyView() {
        // Exactly one of the hint and the list is visible. With 0 rows the hint is VISIBLE and the
        // list GONE; with 3 rows it is the reverse.
        if (tvEmpty != null) {
            tvEmpty.setVisibility((transactionList != null && transactionList.size() > 0) ? View.GONE : View.VISIBLE);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility((transactionList != null && transactionList.size() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateState(BusEventUploadState data) {
        if (status != 1 || transactionList == null || transactionList.size() == 0) {
            return;
        }

        Iterator<TransactionBean> iterator = transactionList.iterator();

        while (iterator.hasNext()) {
            TransactionBean transactionBean = iterator.next();

            if (transactionBean.getId() == data.getTransactionId()) {
                transactionBean.setUploadState(data.getUploadState());
                transactionBean.setState(data.getState());
                transactionBean.setUploadedSize(data.getHaveUploadCount());
                transactionBean.setCountSize(data.getCountSize());


                //上传过程中重新绘制ui
                if (data.getUploadState() == UploadState.STATUS_COMPRESS_VIDEO.getStatus() && mTransactionAdapter != null) {
                    mTransactionAdapter.notifyDataSetChanged();
                }

                //上传过程中实时更新上传取消上传监听...后台传入
                if (mTransactionAdapter != null) {
                    // The adapter keeps whatever service listener came with the latest matching
                    // event.
                    mTransactionAdapter.setServiceListener(data.getServiceListener());
                }

                // State 2 deletes the cached video and photo files and removes the row. Removing
                // through the iterator avoids a ConcurrentModificationException, and the empty
                // hint is rechecked because this may have been the last row.
                if (data.getState() == 2) {
                    VideoUtils.clearCachedFiles(transactionBean.getId().longValue(), DeleteType.DELETE_VIDEO_AND_PHOTO);
                    iterator.remove();
                    showEmptyView();
                }

                if (mTransactionAdapter != null) {
                    mTransactionAdapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; updates posted while stopped are
        // not delivered, and onResume rereads the repository when the page is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        // Dropped here so the fragment does not keep a reference to the activity after it is
        // destroyed.
        mListener = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any running spinner so it is not left showing when the page returns;
        // swipeToLoadLayout is assigned in viewCreated, so this depends on the view having been
        // created.
        if (swipeToLoadLayout.isRefreshing()) {
            swipeToLoadLayout.setRefreshing(false);
        }

        if (swipeToLoadLayout.isLoadingMore()) {
            swipeToLoadLayout.setLoadingMore(false);
        }
    }

    /**
     * isRefreshEnabled set to true
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Only tab 0 does any work; the uploading and uploaded refresh methods are empty, and
        // their click helpers disable pull-to-refresh.
        switch (status) {
            case 0:
                notUploadedRefresh();
                break;
            case 1:
                uploadingRefresh();
                break;
            case 2:
                uploadedRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * isLoadMoreEnabled set to false
     */
    @Override
    public void onLoadMore() {
        // Load-more is disabled, so this only clears the indicator if it is ever triggered.
        swipeToLoadLayout.setLoadingMore(false);
    }

    private void notUploadedClick() {
        status = 0;
        // Pull-to-refresh is enabled only on the not-uploaded tab.
        swipeToLoadLayout.setRefreshEnabled(true);
    }

    private void uploadingClick() {
        status = 1;
        swipeToLoadLayout.setRefreshEnabled(false);
    }

    private void uploadedClick() {
        status = 2;
        swipeToLoadLayout.setRefreshEnabled(false);
    }

    private void notUploadedRefresh() {
        // On success, update redraws the current list and the spinner stops; on failure only the
        // spinner stops and the list is left as it was.
        AppUtils.getInstance().getRejectTransactions(new AppUtils.RejectLoaderCallBack() {
            @Override
            public void onSuccess() {
                update();
                swipeToLoadLayout.setRefreshing(false);
            }

            @Override
            public void onFailed() {
                swipeToLoadLayout.setRefreshing(false);
            }
        }, false);
    }

    private void uploadingRefresh() {

    }

    private void uploadedRefresh() {
    }
}
