/*
 * A base fragment for a business transaction form. It shows an attribute list, a video list and a
 * photo grid, takes photos through the TakePhoto library and keeps an insurance-type picker built
 * from the basic config. Saving runs saveTransactionForm on an IO thread through
 * businessObservable and writes the transaction, its attributes and OCR values, its videos and its
 * new photos to the local repositories. Submitting validates first, then saves with needUpload
 * set, checks the transaction with the server, and finally asks the host activity to queue the
 * upload. The three lists, transactionBean, curTransactionId, needUpload and notSavedForm are
 * shared by all these steps. Subclasses fill the form in initBusinessForm, which runs only after
 * every view and adapter has been set up.
 */
package com.elvibex.vcs.fragment.main;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.LubanOptions;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.elvibex.vcs.R;
import com.elvibex.vcs.adapter.BusinessAttrAdapter;
import com.elvibex.vcs.adapter.BusinessPhotoAdapter;
import com.elvibex.vcs.adapter.VideoAdapter;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.app.BaseFragment;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.dialog.GalleryDialog;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.OnIndexEventListener;
import com.elvibex.vcs.listener.SaveOrUploadListener;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.model.basicConfig.Subtitle;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.mustache.MustacheBase;
import com.elvibex.vcs.mustache.MustacheBean;
import com.elvibex.vcs.mustache.listener.OnMustacheDataPickedListener;
import com.elvibex.vcs.service.UploadService;
import com.elvibex.vcs.type.TransCodingType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.type.VisibilityType;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.utils.FileUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.UIHelper;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements TakeResultListener so that TakePhoto reports picked images to takeSuccess. Implements
 * InvokeListener so that each TakePhoto call is routed through invoke for a permission check
 * before it runs.
 */
abstract public class BusinessBaseFragment extends BaseFragment implements TakePhoto.TakeResultListener, InvokeListener {
    /**
     * The what-code used by showImg to ask myHandler for a delayed refresh of the photo grid.
     */
    private static final int MSG_DISPLAY_PICKED_IMAGE = 1;

    /**
     * The adapters are built over these same list objects, so they are changed in place and then
     * refreshed with notifyDataSetChanged. Each list is cleared in place rather than replaced.
     */
    protected List<PhotoBean> photoList = new ArrayList<>();
    protected List<VideoBean> videoList = new ArrayList<>();
    protected List<AttributeBean> attrList = new ArrayList<>();
    protected String productId;
    /**
     * Set true when an attribute is edited or a photo or video is added. Cleared by a successful
     * save and by reset(). canBack reads it.
     */
    protected boolean notSavedForm;
    protected ProductBean selectProductBean = null;
    /**
     * Null means the form has not been saved yet. saveTransactionForm creates the bean on the
     * first save and keeps it, so later saves update the same row. Both reset methods set it back
     * to null.
     */
    protected TransactionBean transactionBean;
    protected BasicConfigBean mBasicConfigBean;
    /**
     * Replaced by the config's subtitle list in initInsuranceTypeList. The picker callback uses it
     * to turn the chosen keys back into ids and names.
     */
    private List<Subtitle> insuranceTypeList = new ArrayList<>();
    protected List<MustacheBean> insuranceTypeChooseDataList;
    /**
     * Holds the chosen insurance ids in pick order. getInsuranceType serializes them, and the
     * picker uses them as its preselection.
     */
    protected ArrayList<String> insuranceTypeChooseIds;
    /**
     * Created only when the config has at least one subtitle. While it is null,
     * selectInsuranceType does nothing.
     */
    private MustacheBase mustacheInsuranceType;

    /**
     * Both buttons only forward to this listener, so with no listener set they have no effect.
     */
    private SaveOrUploadListener saveOrUploadListener;

    public void setSaveOrUploadListener(SaveOrUploadListener saveOrUploadListener) {
        this.saveOrUploadListener = saveOrUploadListener;
    }

    protected TextView tvEmpty;
    protected TextView tvEmptyData;
    protected TextView btnVideoRecord;
    protected RecyclerView mVideoRecyclerView;
    protected GridView mGridView;
    protected Button mBtnSave;
    protected Button mBtnConfirmUpload;
    protected TextView btnPickPicture;
    protected LinearLayout mPictureContainer;
    /**
     * Used only by checkTransaction. uploadSave keeps a dialog of its own, so the two never
     * overwrite each other.
     */
    private Dialog progressDialog;

    protected ListView mListView;
    /**
     * The host activity, cast in onAttach and cleared in onDetach and onDestroy. The callbacks
     * that use it assume the fragment is still attached.
     */
    private OnIndexEventListener mListener;

    /**
     * Created lazily by getTakePhoto. onPickClick reads the field directly and relies on onCreate
     * having created it already.
     */
    private TakePhoto takePhoto;
    /**
     * Kept when a permission check answers WAIT. onRequestPermissionsResult passes it back so the
     * pending pick can continue once the user has answered.
     */
    private InvokeParam invokeParam;
    protected BusinessPhotoAdapter mPhotoAdapter;
    protected VideoAdapter mVideoAdapter;
    protected BusinessAttrAdapter mAttrAdapter;

    /**
     * The most recent pick popup, if any. onPopupWindowDismiss closes it.
     */
    private PopupWindow mPopupWindow;

    /**
     * Created with the fragment on the main thread, so the delayed message runs on that thread and
     * may update views. Codes it does not know are ignored.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISPLAY_PICKED_IMAGE:
                    // The empty hint is hidden before the grid redraws with the photos that
                    // showImg just appended.
                    tvEmptyData.setVisibility(View.GONE);
                    mPhotoAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnIndexEventListener fails the cast. That failure is
            // rethrown as a RuntimeException, so the fragment cannot attach to such a host.
            mListener = (OnIndexEventListener) activity;
        } catch (Exception e) {
            throw new RuntimeException(activity.toString() + " must implement OnUserCenterEventListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        //获得TakePhoto实例
        getTakePhoto().onCreate(savedInstanceState);
        // TakePhoto's own onCreate runs before the fragment's, so its state saved in
        // onSaveInstanceState is back in place before anything else.
        super.onCreate(savedInstanceState);
    }

    /**
     * Wraps TakePhotoImpl in the proxy from TakePhotoInvocationHandler, bound to this fragment as
     * the InvokeListener. Because of this, every call on the returned object first passes through
     * invoke().
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The raw permission result is turned into a TPermissionType. The stored invokeParam is
        // then replayed, or the denial handled, against the host activity.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        PermissionManager.handlePermissionsResult(getActivity(), type, invokeParam, this);
    }

    @Override
    protected void viewCreated(View view, Bundle savedInstanceState) {
        // bindView must run first, because each init method attaches an adapter or listener to a
        // bound view. initForm runs last, since the subclass fills lists that the adapters already
        // wrap.
        bindView();
        initAttrListView();
        initVideoListView();
        initPhotoGrid();
        initForm();
    }

    /**
     * The config is looked up in the application object first, then in the cache, then from the
     * server. A cached config is set on the application, as MainActivity does, since the forms read
     * it there. After a server load, the form and the insurance types are built in the callback. A
     * failed load leaves both empty.
     */
    private void initForm() {
        YHSLApplication app = YHSLApplication.getInstance();
        mBasicConfigBean = app.mBasicConfigBean;
        if (mBasicConfigBean == null) {
            mBasicConfigBean = (BasicConfigBean) ACache.get(mContext).getAsObject("baseconfig");
            if (mBasicConfigBean == null) {
                //如果程序中没有配置信息，则请求配置信息
                AppUtils.getInstance().init(mContext).getBaseConfig(new AppUtils.ConfigLoaderCallBack() {
                    @Override
                    public void onGetBasicConfigError() {
                    }

                    @Override
                    public void onGetBasicConfigSuccessful() {
                        //拿到配置信息之后初始化表单和险种
                        YHSLApplication app = YHSLApplication.getInstance();
                        mBasicConfigBean = app.mBasicConfigBean;
                        if (mBasicConfigBean != null) {
                            initBusinessForm();
                            initInsuranceTypeList();
                        }
                    }
                }, true);
            } else {
                app.mBasicConfigBean = mBasicConfigBean;
            }
        }
        // This reads the application field, not the local one. On the server path the form is
        // therefore built here only if the loader has set that field by the time getBaseConfig
        // returns; otherwise the callback builds it.
        if (app.mBasicConfigBean != null) {
            initBusinessForm();
            initInsuranceTypeList();
        }
    }

    /**
     * Turns each config subtitle into a picker entry, with the id as key and the name as
     * description, in config order. With a null or empty subtitle list no picker is created.
     */
    private void initInsuranceTypeList() {
        // The id list may already hold values from setInsuranceTypeChooseIds before the config
        // arrives, so an existing list is kept and not replaced.
        if (insuranceTypeChooseIds == null) {
            insuranceTypeChooseIds = new ArrayList<>();
        }
        insuranceTypeList = mBasicConfigBean.getSubtitle();

        if (insuranceTypeList != null && insuranceTypeList.size() > 0) {
            insuranceTypeChooseDataList = new ArrayList<>();
            for (int i = 0; i < insuranceTypeList.size(); i++) {
                MustacheBean mustacheBean = new MustacheBean();
                mustacheBean.key = insuranceTypeList.get(i).getId();
                mustacheBean.desc = insuranceTypeList.get(i).getName();
                insuranceTypeChooseDataList.add(mustacheBean);
            }
            mustacheInsuranceType = new MustacheBase();
            mustacheInsuranceType.init(mContext, insuranceTypeChooseDataList);
        }
    }

    /**
     * Builds the subclass's form from mBasicConfigBean. It is called only when the config is
     * non-null, and it may be called later from the config loader's callback.
     */
    abstract protected void initBusinessForm();

    private void initAttrListView() {
        mAttrAdapter = new BusinessAttrAdapter(mContext, attrList, getFragmentManager());
        // The adapter reports each edited value with its position. The value is written straight
        // into the shared attrList entry and the form is marked unsaved.
        mAttrAdapter.setCallBack(new BusinessAttrAdapter.CallBack() {
            @Override
            public void onAttrSet(int position, String value) {
                // An edit arriving while the list is empty, or for a null entry, is ignored and
                // does not mark the form dirty.
                if (attrList != null && attrList.size() > 0 && attrList.get(position) != null) {
                    attrList.get(position).value = value;
                    notSavedForm = true;
                }
            }
        });
        mListView.setAdapter(mAttrAdapter);
    }

    private void initVideoListView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mVideoRecyclerView.setLayoutManager(linearLayoutManager);
        mVideoAdapter = new VideoAdapter(mContext, videoList);
        mVideoRecyclerView.setAdapter(mVideoAdapter);
    }

    /**
     * Looks up every view that the init methods and click handlers use. btnTakePhoto and
     * btnChooseAlbum are not bound here; they live in the popup layout and are injected in
     * showPickPicturePopup.
     */
    private void bindView() {

        mListView = bindViewById(R.id.mListView);
        tvEmpty = bindViewById(R.id.tvEmpty);
        btnVideoRecord = bindViewById(R.id.btnVideoRecord);
        mVideoRecyclerView = bindViewById(R.id.mVideoRecyclerView);
        btnPickPicture = bindViewById(R.id.btnPickPicture);
        mPictureContainer = bindViewById(R.id.mPictureContainer);
        mGridView = bindViewById(R.id.mGridView);
        mBtnSave = bindViewById(R.id.mBtnSave);
        mBtnConfirmUpload = bindViewById(R.id.mBtnConfirmUpload);
        tvEmptyData = bindViewById(R.id.tvEmptyData);
    }

    /**
     * Returns 0 until initPhotoGrid has created the adapter. Otherwise it asks the adapter for the
     * count, which the eight-photo limit checks use.
     */
    private int getPhotoNumber() {
        int number = 0;
        if (mPhotoAdapter != null) {
            number = mPhotoAdapter.getPhotoNumber();
        }
        return number;
    }

    private void initPhotoGrid() {
        mPhotoAdapter = new BusinessPhotoAdapter(mContext, photoList);
        mGridView.setAdapter(mPhotoAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to size minus 1 are photos, and a tap on position size is treated as
                // the add slot. With 3 photos, tapping position 3 opens the pick popup instead of
                // the gallery.
                if (position == photoList.size()) {
                    showPickPicturePopup();
                } else {
                    // The gallery is given the live photoList, and its delete callback runs once
                    // an entry has been removed.
                    GalleryDialog dialog = GalleryDialog.newInstance(position, photoList);
                    dialog.setOnDeleteCallBack(new GalleryDialog.OnDeleteCallBack() {
                        @Override
                        public void onDeleted(PhotoBean photoBean) {
                            // A file is deleted only for a photo with state -1, meaning one not
                            // yet saved. Saved photos keep their files here, and deleteInvalidData
                            // removes them on the next save once they are gone from the list.
                            if (photoBean.getState() == -1 && photoBean.getPhotoPath() != null) {
                                File file = new File(photoBean.getPhotoPath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            mPhotoAdapter.notifyDataSetChanged();

                            // Shows the empty hint again once the last photo has been removed.
                            if (photoList.size() == 0) {
                                tvEmptyData.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    dialog.show(getFragmentManager(), "");
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto store its pending state, such as a capture in progress, next to the
        // fragment's own state.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * 格式化险种信息
     *
     * @param tvInsuranceType  显示险种信息视图
     * @param insuranceTypes 选中的险种
     */
    protected void formatInsuranceType(TextView tvInsuranceType, ArrayList<String> insuranceTypes) {
        // Joins the names of the given ids with commas and does nothing for a null list. For ids a
        // and b named X and Y the text is X,Y. An id with no match contributes an empty name, so
        // a, then an unknown id, gives X, with a trailing comma.
        if (insuranceTypes != null) {
            StringBuilder builder = new StringBuilder("");
            for (int i = 0; i < insuranceTypes.size(); i++) {
                String id = insuranceTypes.get(i);
                // 查询险种名称
                String insuranceTypeName = formatByIdToName(id);
                builder.append(insuranceTypeName);
                if (i != insuranceTypes.size() - 1) {
                    builder.append(",");                        // 逗号隔开
                }
            }
            // 显示中文名称
            String displayItem = builder.toString();
            tvInsuranceType.setText(displayItem);
        }
    }

    /**
     * Reads the application's config rather than mBasicConfigBean, so it works even before
     * initForm has stored the local copy. It returns an empty string for an empty id, a missing
     * application, config or subtitle list, or no match, and the first matching id wins.
     */
    protected String formatByIdToName(String id) {
        String resultName = "";
        if (!TextUtils.isEmpty(id)) {
            YHSLApplication application = YHSLApplication.getInstance();
            if (application == null) return resultName;
            BasicConfigBean configBean = application.mBasicConfigBean;
            if (configBean == null) return resultName;
            List<Subtitle> insuranceTypeList = configBean.getSubtitle();
            if (insuranceTypeList != null) {
                for (int i = 0; i < insuranceTypeList.size(); i++) {
                    Subtitle subtitleBean = insuranceTypeList.get(i);
                    if (subtitleBean.getId().equals(id)) {
                        resultName = subtitleBean.getName();          // 查询险种名称
                        break;
                    }
                }
            }
        }
        return resultName;
    }

    /**
     * 查询险种
     *
     * @param tvInsuranceType 显示险种信息视图
     */
    public void selectInsuranceType(final TextView tvInsuranceType) {
        // Builds the preselection string by joining the chosen ids with commas and dropping the
        // last comma. For example, 1 and 2 become 1,2, then 1,2 after the trim. An empty selection
        // gives an empty string.
        if (mustacheInsuranceType != null) {
            StringBuilder builder = new StringBuilder("");
            for (String id : insuranceTypeChooseIds) {
                builder.append(id).append(',');
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            String title = mResources.getString(R.string.business_label_insurance);
            mustacheInsuranceType.selected = builder.toString();
            mustacheInsuranceType.showDataPickDialog(getFragmentManager(),
                    String.format(mResources.getString(R.string.mustache_data_title), title), true, true, new OnMustacheDataPickedListener() {
                        @Override
                        public void back() {
                        }

                        @Override
                        public void onMustacheDataPicked(Set<Map.Entry<String, String>> selectDataSet, String selectKeys, String selectValues) {
                            // Rebuilds the selection from scratch. Each picked key is looked up
                            // among the subtitles, its id is kept and its name is appended, with
                            // commas between names. Keys that match no subtitle are dropped, and
                            // the order follows the iteration order of selectDataSet.
                            insuranceTypeChooseIds.clear();
                            tvInsuranceType.setText("");
                            // 记录选择的险种Id并显示险种名称
                            for (Map.Entry<String, String> entry : selectDataSet) {
                                for (Subtitle subtitle : insuranceTypeList) {
                                    if (TextUtils.equals(entry.getKey(), subtitle.getId())) {
                                        insuranceTypeChooseIds.add(subtitle.getId());
                                        if (TextUtils.isEmpty(tvInsuranceType.getText())) {
                                            tvInsuranceType.append(subtitle.getName());
                                        } else {
                                            tvInsuranceType.append("," + subtitle.getName());
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });
        }
    }

    @OnClickEvent(ids = {"mBtnSave"})
    public void onSaveTransaction(View view) {
        // Only forwards the click. The form is not saved here, and with no listener set nothing
        // happens.
        if (saveOrUploadListener != null) {
            saveOrUploadListener.onSaveListener();
        }
    }

    @OnClickEvent(ids = {"mBtnConfirmUpload"})
    public void onConfirmUpload(View view) {
        if (saveOrUploadListener != null) {
            saveOrUploadListener.onUploadListener();
        }
    }

    @OnClickEvent(ids = {"btnVideoRecord"})
    public void onVideoRecordClick(View view) {

        // When videos already exist, the user must confirm before recording again, and the host is
        // told true. With no videos the host is called at once with false.
        if (videoList != null && videoList.size() > 0) {
            new BaseDialog(mContext)
                    .setTitleText(R.string.tips_title)
                    .setMessage(R.string.business_tips_reselection_confirm)
                    .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onVideoRecordClick(productId, true);
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            mListener.onVideoRecordClick(productId, false);
        }
    }

    @OnClickEvent(ids = {"btnPickPicture"})
    public void onPickPictureClick(View view) {
        showPickPicturePopup();
    }

    @OnClickEvent(ids = {"btnTakePhoto", "btnChooseAlbum"})
    public void onPickClick(View view) {
        // The popup is closed first. A UUID-named target file is created for a camera capture, and
        // compression and options are configured again on every pick.
        onPopupWindowDismiss();
        File file = AppUtils.getTakePhoto(mContext, UUID.randomUUID().toString());
        Uri imageUri = Uri.fromFile(file);
        configCompress(takePhoto);
        configTakePhotoOption(takePhoto);

        switch (view.getId()) {
            case R.id.btnTakePhoto:
                takePhoto.onPickFromCapture(imageUri);
                break;
            case R.id.btnChooseAlbum:
                // The album pick is limited to the slots still free out of 8. With 5 photos up to
                // 3 more can be picked, and with 8 or more the toast is shown instead.
                int count = 8 - getPhotoNumber();
                if (count > 0) {
                    takePhoto.onPickMultiple(count);
                } else {
                    ToastUtils.textToast(mContext, getString(R.string.string_photo_max_num, String.valueOf(8)));
                }

                break;
            default:
                break;
        }
    }

    /**
     * Uses Luban compression bounded by the screen's height and width and by maxSize.
     */
    private void configCompress(TakePhoto takePhoto) {
        // The size limit is 200 * 1024 = 204800 bytes.
        int maxSize = 200 * 1024;
        int height = UIHelper.getScreenHeight(mContext);
        int width = UIHelper.getScreenWidth(mContext);
        boolean showProgressBar = false;
        // The raw file is kept, so each result still has an original path; showImg renames that
        // file and stores it as the original photo.
        boolean enableRawFile = true;
        CompressConfig config;
        LubanOptions option = new LubanOptions.Builder().setMaxHeight(height).setMaxWidth(width).setMaxSize(maxSize)
                .create();
        config = CompressConfig.ofLuban(option);
        config.enableReserveRaw(enableRawFile);
        takePhoto.onEnableCompress(config, showProgressBar);
    }

    /**
     * 配置拍照参数
     *
     * @param takePhoto 拍照源
     */
    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);
        builder.setCorrectImage(true);
        takePhoto.setTakePhotoOptions(builder.create());
    }

    private void showPickPicturePopup() {
        // Blocks the popup only when exactly 8 photos are present. onPickClick performs the other
        // limit check when the album is opened.
        if (getPhotoNumber() == 8) {
            ToastUtils.textToast(mContext, getString(R.string.string_photo_max_num, String.valueOf(8)));
        } else {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_picture_pick, null);
            // Injection binds the popup's buttons to this fragment's OnClickEvent methods, so taps
            // on btnTakePhoto, btnChooseAlbum and btnCancel reach onPickClick and
            // onPopupClickEvent.
            ViewInjectUtils.getInstance(mContext).inject(this, popupView);

            mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
            mPopupWindow.setAnimationStyle(R.style.Business_Popup);
            // The host must be a TopBarActivity. Its toolbar only gives the window to show in, and
            // the full-size popup is placed at the bottom.
            TopBarActivity activity = (TopBarActivity) mActivity;
            mPopupWindow.showAtLocation(activity.getToolbar(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Does nothing when no popup has been made or the popup is already hidden, so the click
     * handlers may call it at any time.
     */
    public void onPopupWindowDismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    @OnClickEvent(ids = {"btnCancel"})
    public void onPopupClickEvent(View view) {
        onPopupWindowDismiss();
    }

    @OnClickEvent(ids = {"flPicturePick"})
    public void onPopupClickGroup(View view) {
        onPopupWindowDismiss();
    }

    public void addVideoList(VideoBean videoBean) {
        btnVideoRecord.setText(R.string.btn_video_reselection);
        tvEmpty.setVisibility(View.GONE);
        // The thumbnail is named after the video's file name with its directory and extension
        // removed. For example, /x/y/abc.mp4 gives abc. With no thumbnail the poster path is left
        // unset.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoBean.getVideoPath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            int beginIndex = videoBean.getVideoPath().lastIndexOf("/");
            int endIndex = videoBean.getVideoPath().lastIndexOf(".");
            String thumbPath = VideoUtils.saveThumb(bitmap, videoBean.getVideoPath().substring(beginIndex + 1,
                    endIndex));
            videoBean.setPosterPath(thumbPath);
        }
        // The transaction id is filled in only when the form was saved before. State -1 marks the
        // video as not yet saved.
        if (transactionBean != null) {
            videoBean.setTransactionId(transactionBean.getId());
        }
        videoBean.setCreateTime(Calendar.getInstance().getTime());
        videoBean.setState(-1);
        // A new ORIGINAL video replaces everything: clearVideos(true) deletes all old files and
        // saved rows. The original then sits at index 0, followed by the EDITED placeholders from
        // showEditVideo. Any other type fills the matching placeholder.
        if (videoBean.getType().equals("ORIGINAL")) {
            clearVideos(true);
            videoList.add(videoBean);
            if (mVideoAdapter != null) {
                mVideoAdapter.setOriginalVideoPath(videoBean.getVideoPath());
            }
            showEditVideo();
        } else {
            setEditVideoPath(videoBean);
        }
        notSavedForm = true;
    }

    /**
     * Starts at index 1 to skip the original. Every entry whose desc equals the new bean's desc is
     * replaced. For example, in a list of original, A and B, a bean with desc B replaces index 2.
     * A desc with no match leaves the list unchanged.
     */
    private void setEditVideoPath(VideoBean bean) {
        for (int i = 1; i < videoList.size(); i++) {
            if (TextUtils.equals(videoList.get(i).getDesc(), bean.getDesc())) {
                videoList.set(i, bean);
            }
        }
        if (mVideoAdapter != null)
            mVideoAdapter.notifyDataSetChanged();
    }

    /**
     * Adds one EDITED placeholder for each tip of the first product in the application's config.
     * Placeholders have no path, so submit rejects the form until each is filled. Any exception
     * here, such as a missing config or an empty product list, only shows a toast.
     */
    protected void showEditVideo() {
        YHSLApplication app = YHSLApplication.getInstance();
        try {
            ArrayList<String> editVideoTitleList = app.mBasicConfigBean.getProductList().get(0).getTips();
            if (editVideoTitleList != null && editVideoTitleList.size() > 0) {
                for (int i = 0; i < editVideoTitleList.size(); i++) {
                    VideoBean videoBean = new VideoBean();
                    videoBean.setState(-1);
                    videoBean.setDesc(editVideoTitleList.get(i));
                    videoBean.setTitle(editVideoTitleList.get(i));
                    videoBean.setType("EDITED");
                    videoList.add(videoBean);
                }
            }
            if (mVideoAdapter != null) {
                mVideoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ToastUtils.textToast(mContext, R.string.tip_unknown_error);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto handles its own request codes first, so camera and gallery results reach
        // takeSuccess.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDetach() {
        // Cleared in both onDetach and onDestroy, so that no callback reaches a host that has
        // already gone.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mListener = null;
        super.onDestroy();
    }

    @Override
    public void takeSuccess(TResult result) {
        // Failures and cancellations are ignored, and only a success adds photos.
        showImg(result.getImages());
    }

    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }

    /**
     * Each image gets one UUID. It renames the original file, names the copy of the compressed
     * file and becomes the photo's objectId, which links all three. New photos get state -1. A
     * null or empty result only shows the empty hint.
     */
    private void showImg(ArrayList<TImage> images) {
        if (images != null && images.size() > 0) {
            notSavedForm = true;
            for (TImage image : images) {
                //压缩后文件路径
                String photoPath = image.getCompressPath();
                //原始文件路径
                String originPhotoPath = image.getOriginalPath();
                String uuid = UUID.randomUUID().toString();
                originPhotoPath = FileUtils.renameByUUIDToPath(originPhotoPath, uuid);
                photoPath = AppUtils.copyCompressFile(photoPath, mContext, uuid);
                PhotoBean photoBean = new PhotoBean();
                photoBean.setPhotoPath(photoPath);
                photoBean.setOriginalPhotoPath(originPhotoPath);
                photoBean.setState(-1);
                photoBean.setObjectId(uuid);
                photoList.add(photoBean);
            }
            // 延时500毫秒刷新图片列表
            Message msg = new Message();
            msg.what = MSG_DISPLAY_PICKED_IMAGE;
            // The grid is refreshed half a second later through myHandler rather than at once.
            myHandler.sendMessageDelayed(msg, 500L);
        } else {
            tvEmptyData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处理动态权限
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Only a WAIT answer keeps the parameter, for onRequestPermissionsResult to resume. Any
        // other answer is returned to the proxy as it is.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * 获取险种
     *
     * @return String example A@params@C....
     */
    protected String getInsuranceType() {
        // Joins the chosen ids with the separator. For example, a, b and c become
        // a@params@b@params@c. A null or empty list gives an empty string.
        StringBuffer sb = new StringBuffer("");
        if (insuranceTypeChooseIds == null) return sb.toString();
        for (int i = 0; i < insuranceTypeChooseIds.size(); i++) {
            String insuranceType = insuranceTypeChooseIds.get(i);
            sb.append(insuranceType);
            if (i != insuranceTypeChooseIds.size() - 1) {
                sb.append("@params@");
            }
        }
        return sb.toString();
    }

    /**
     * 险种解析成list集合
     *
     * @param insuranceTypes 险种字符串
     * @return list
     */
    protected ArrayList<String> insuranceTypeFormat(String insuranceTypes) {
        // Reverses getInsuranceType. For example, a@params@b becomes a and b. Null or empty input
        // gives an empty list. String.split drops trailing empty parts, so a@params@ gives only a.
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(insuranceTypes)) {
            String[] split = insuranceTypes.split("@params@");
            list.addAll(Arrays.asList(split));
        }
        return list;
    }

    /**
     * 异步存储单据
     */
    private Observable<Boolean> businessObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
            subscriber.onNext(saveTransactionForm());
            subscriber.onCompleted();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * 存储交易
     *
     * @return 是否保存成功
     */
    private boolean saveTransactionForm() {
        boolean isModify = false;
        // An empty form is never saved; the toast is shown and false is returned.
        if (attrList == null || attrList.size() == 0) {
            ToastUtils.textToast(mContext, R.string.transaction_tips_empty_not_save, ToastUtils.LENGTH_LONG);
            return false;
        }
        for (int i = 0; i < attrList.size(); i++) {
            AttributeBean attributeBean = attrList.get(i);
            // A required flag of null counts as not required. The first required attribute with an
            // empty value stops the save.
            if (attributeBean.isRequired() != null                   // 判断必填项是否为空
                    && attributeBean.isRequired()
                    && TextUtils.isEmpty(attributeBean.getValue())) {
                ToastUtils.textToast(mContext, R.string.transaction_required_not_empty, ToastUtils.LENGTH_LONG);
                return false;
            }
        }

        Date createDate = Calendar.getInstance().getTime();
        // An existing bean means the transaction is being edited, so attribute and OCR ids are
        // reused below. Otherwise a new bean gets a value from DateUtils, a random UUID as its
        // transaction id, and the creation time.
        if (transactionBean != null) {
            isModify = true;
        } else {
            String randomStr = DateUtils.getTimeLastPosition(createDate, 8);
            transactionBean = new TransactionBean();
            transactionBean.setThem(randomStr);
            transactionBean.setTransactionId(UUID.randomUUID().toString());
            transactionBean.setCreateTime(createDate);
        }
        if (selectProductBean != null) {
            transactionBean.setName(selectProductBean.getName());
            transactionBean.setDesc(selectProductBean.getDesc());
            transactionBean.setProductId(selectProductBean.getId());
        }

        // A missing version is stored as -1, and an existing version is kept unchanged.
        int version = transactionBean.getVersion() == null ? -1 : transactionBean.getVersion();
        transactionBean.setVersion(version);
        YHSLApplication app = YHSLApplication.getInstance();
        // Assumes a logged-in user is present on the application object.
        transactionBean.setUserName(app.userBean.getName());
        transactionBean.setState(0);
        transactionBean.setInsuranceType(getInsuranceType());
        transactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());
        transactionBean.setVisibility(VisibilityType.VISIBILITY_VISIBLE.getStatus());
        // The repository returns the row id, and a negative value means the write failed, so the
        // save returns false.
        curTransactionId = TransactionRepository.insertOrUpdate(transactionBean);
        if (curTransactionId >= 0) {
            // 修改单据需要删除没有的数据
            deleteInvalidData(curTransactionId);
            if (attrList != null && attrList.size() > 0) {
                for (int i = 0; i < attrList.size(); i++) {
                    AttributeBean attr = attrList.get(i);
                    TransactionAttributeBean attributeBean = new TransactionAttributeBean();
                    attributeBean.setTransactionId(curTransactionId);
                    if (isModify) {
                        attributeBean.setId(attr.getId());
                    }
                    attributeBean.setKey(attr.getKey());
                    attributeBean.setValue(attr.getValue());
                    attributeBean.setDesc(attr.getDesc());
                    attributeBean.setType(attr.getType());
                    attributeBean.setRequired(attr.isRequired());
                    attributeBean.setArray(attr.getArray());
                    // 交易属性插入或更新
                    long tSAID = TransactionAttributeRepository.insertOrUpdate(attributeBean);
                    List<AttrOcrAttr> attrOcrAttrList = attr.getAttrOcr();
                    // 如果OCR属性不为null，将OCR属性插入或修改
                    if (tSAID >= 0 && attrOcrAttrList != null && attrOcrAttrList.size() > 0) {
                        for (int j = 0; j < attrOcrAttrList.size(); j++) {
                            AttrOcrAttr ocrAttr = attrOcrAttrList.get(j);
                            OcrAttributeBean ocrAttributeBean = new OcrAttributeBean();
                            ocrAttributeBean.setTransactionId(curTransactionId);
                            ocrAttributeBean.setTSAttrId(tSAID);
                            if (isModify) {
                                ocrAttributeBean.setId(ocrAttr.getId());
                            }
                            ocrAttributeBean.setKey(ocrAttr.getKey());
                            ocrAttributeBean.setValue(ocrAttr.getValue());
                            ocrAttributeBean.setDesc(ocrAttr.getDesc());
                            if (TextUtils.equals(ocrAttributeBean.getKey(), "insuranceapplyno")) {
                                transactionBean.setInsuranceapplyNo(ocrAttributeBean.getValue());
                            }
                            if (OcrAttrRepository.insertOrUpdate(ocrAttributeBean) < 0) {
                                return false;
                            }
                        }
                    }
                }
            }

            // Every video is written again, including ones already saved, with the shared creation
            // time, state 0 and the default transcoding status.
            if (videoList != null && videoList.size() > 0) {
                for (VideoBean videoBean : videoList) {
                    videoBean.setCreateTime(createDate);
                    videoBean.setState(0);
                    videoBean.setTransactionId(curTransactionId);
                    videoBean.setTransCodingStatus(TransCodingType.DEFAULT.getStatus());
                    if (VideoRepository.insertOrUpdate(videoBean) < 0) {
                        return false;
                    }
                }
            }

            if (photoList != null && photoList.size() > 0) {
                for (PhotoBean photoBean : photoList) {
                    // Only unsaved photos, with state -1, are written. Photos already saved are
                    // left untouched.
                    if (photoBean.getState() == -1) {
                        photoBean.setCreateTime(createDate);
                        photoBean.setState(0);
                        photoBean.setTransactionId(curTransactionId);
                        if (PhotoRepository.insertOrUpdate(photoBean) < 0) {
                            return false;
                        }
                    }
                }
            }
            // Reached only after every write succeeded. An early false return leaves the form
            // marked unsaved.
            notSavedForm = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除无效数据
     *
     * @param id id
     */
    private void deleteInvalidData(Long id) {
        if (id == null) return;
        //查出数据库中的所有视频
        List<VideoBean> storedVideoList = VideoRepository.getByTransactionId(id);

        //视频无效数据
        List<VideoBean> videoDeleteList = new ArrayList<>();
        if (storedVideoList != null && storedVideoList.size() > 0) {
            for (VideoBean storedVideoBean : storedVideoList) {
                boolean flag = false;
                for (VideoBean videoBean : this.videoList) {
                    // An in-memory item that has no id yet never matches, so a new video cannot
                    // protect a stored row.
                    if (storedVideoBean.getId().equals(videoBean.getId())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    videoDeleteList.add(storedVideoBean);
                }
            }
        }
        // The iterator's remove drops the protected entries while the list is being walked. For
        // example, stored ids 1, 2 and 3 against a list holding id 1 with compressId 2 leave only
        // 3 to delete.
        Iterator<VideoBean> videoBeanIterator = videoDeleteList.iterator();
        while (videoBeanIterator.hasNext()) {
            VideoBean deleteVideoBean = videoBeanIterator.next();
            for (int i = 0; i < videoList.size(); i++) {
                VideoBean videoBean = videoList.get(i);
                //列表中视频的压缩源数据不删除
                if (deleteVideoBean.getId().equals(videoBean.getCompressId())) {
                    videoBeanIterator.remove();
                    break;
                }
            }
        }
        if (videoDeleteList.size() > 0) {
            for (VideoBean videoBean : videoDeleteList) {
                if (videoBean.getId() != null) {
                    VideoRepository.deleteById(videoBean.getId());
                }
                if (videoBean.getVideoPath() != null) {
                    File file = new File(videoBean.getVideoPath());
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        //查出数据库中的所有图片
        List<PhotoBean> storedPhotoList = PhotoRepository.getByTransactionId(id);
        //图片无效数据
        List<PhotoBean> photoDeleteList = new ArrayList<>();
        if (storedPhotoList != null && storedPhotoList.size() > 0) {
            for (PhotoBean storedPhotoBean : storedPhotoList) {
                boolean flag = false;
                for (PhotoBean photoBean : this.photoList) {
                    if (storedPhotoBean.getId().equals(photoBean.getId())) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    photoDeleteList.add(storedPhotoBean);
                }
            }
        }
        if (photoDeleteList.size() > 0) {
            for (PhotoBean photoBean : photoDeleteList) {
                if (photoBean.getId() != null) {
                    PhotoRepository.deleteById(photoBean.getId());
                }
                if (photoBean.getPhotoPath() != null) {
                    File file = new File(photoBean.getPhotoPath());
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        //删除交易属性中数据库没有的数据,是直接删除所有的
        TransactionAttributeRepository.deleteByTransactionId(id);
        OcrAttrRepository.deleteByTransactionId(id);

    }

    /**
     * 保存数据
     */
    public void save() {
        // With needUpload false, a successful save reports the transaction id to the host rather
        // than starting an upload.
        needUpload = false;
        uploadSave();
    }

    /**
     * The dialog is created on subscribe. A false result leaves it to be dismissed by onCompleted.
     * A true result either starts the server check, when needUpload is set, or reports the saved
     * id to the host. The save keeps its own dialog, so its end leaves the check's dialog showing.
     */
    private void uploadSave() {
        businessObservable.subscribe(new Subscriber<Boolean>() {
            private Dialog progressDialog;

            @Override
            public void onStart() {
                progressDialog = LoadingDialog.create(mContext, R.string.business_tips_save_form);
                progressDialog.show();
            }

            @Override
            public void onCompleted() {
                progressDialog.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    progressDialog.dismiss();
                    notSavedForm = false;
                    ToastUtils.textToastOnce(mContext, R.string.business_tips_save_successful);
                    if (needUpload) {
                        checkTransaction();
                    } else {
                        mListener.onBusinessFormSaved(curTransactionId);
                    }
                }
            }
        });
    }

    private void checkTransaction() {
        YHSLApplication app = YHSLApplication.getInstance();
        // Requires a user, a token and a user name. Otherwise only the invalid-user toast is shown
        // and nothing is sent.
        if (app.userBean != null
                && !TextUtils.isEmpty(app.token)
                && !TextUtils.isEmpty(app.userBean.getName())) {
            String token = app.token;
            // Assumes the application's config has been loaded, because the tenant id is taken
            // from it.
            String tenantId = app.mBasicConfigBean.tenantId;
            RetrofitManage retrofitManage = RetrofitManage.getInstance();
            ApiService service = retrofitManage.create(ApiService.class);
            // The local bean is converted into the server's transaction model before it is sent.
            com.elvibex.vcs.model.transaction.TransactionBean transaction = UploadService.createTransaction(transactionBean);
            service.checkTransaction(token, tenantId, transaction).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HttpRequestResultBean>() {
                @Override
                public void onStart() {
                    progressDialog = LoadingDialog.create(mContext,
                            R.string.reset_pass_tips_submitting);
                    progressDialog.show();
                }

                @Override
                public void onCompleted() {
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    ToastUtils.textToast(mContext, mContext.getText(R.string.string_request_server_failed));
                }

                @Override
                public void onNext(HttpRequestResultBean httpRequestResultBean) {
                    // Only a successful check queues the upload. Otherwise the server's message is
                    // shown, and needUpload stays set until the next save or submit changes it.
                    if (httpRequestResultBean.isSuccess()) {
                        addUploadTask();
                    } else {
                        ToastUtils.textToast(mContext, httpRequestResultBean.message);
                    }
                }
            });
        } else {
            ToastUtils.textToast(mContext, R.string.tip_user_invalid);
        }

    }

    private void addUploadTask() {
        // needUpload is cleared before the host is called. The success toast appears only when the
        // host returns true.
        needUpload = false;
        boolean isFinished = mListener.uploadTransaction(curTransactionId, true);
        if (isFinished) {
            ToastUtils.textToast(mContext, R.string.tips_create_upload_task_success);
        }
    }

    /**
     * Set by submit and cleared by save and addUploadTask. After a successful save, uploadSave
     * reads it to choose between checking with the server and reporting the saved id.
     */
    private boolean needUpload;
    /**
     * Stays -1 until the first successful save stores the id that TransactionRepository returned.
     * addUploadTask and onBusinessFormSaved both send this value to the host.
     */
    private Long curTransactionId = -1L;

    /**
     * 确认上传
     */
    public void submit() {

        // 视频必填项验证
        if (videoList == null || videoList.size() == 0) {
            // Checks run in a fixed order: at least one video, a path and an existing file for
            // each video, a non-empty attribute list, and then every required attribute. Only then
            // does the save start, with needUpload set.
            ToastUtils.textToast(mContext, R.string.transaction_tips_not_video, ToastUtils.LENGTH_LONG);
            return;
        } else {
            for (int i = 0; i < videoList.size(); i++) {
                String videoPath = videoList.get(i).getVideoPath();
                if (TextUtils.isEmpty(videoPath)) {
                    // An EDITED video with no path is an unfilled placeholder from showEditVideo
                    // and gets the clip toast. Any other video with no path gets the generic video
                    // error.
                    if ("EDITED".equals(videoList.get(i).getType())) {
                        ToastUtils.textToast(mContext, R.string.string_video_clip);
                    } else {
                        ToastUtils.textToast(mContext, R.string.string_video_error);
                    }

                    return;
                } else {
                    File file = new File(videoPath);
                    if (!file.exists()) {
                        ToastUtils.textToast(mContext, R.string.string_video_not_exists);
                        return;
                    }
                }
            }

            if (attrList == null || attrList.size() == 0) {
                ToastUtils.textToast(mContext, R.string.transaction_tips_empty_not_upload, ToastUtils.LENGTH_LONG);
                return;
            } else {
                if (attrList.size() > 0) {
                    for (AttributeBean attr : attrList) {
                        if (attr.isRequired() != null && attr.isRequired() && TextUtils.isEmpty(attr.getValue())) {
                            ToastUtils.textToast(mContext, R.string.transaction_tips_completed_attr);
                            return;
                        }
                    }

                    needUpload = true;
                    uploadSave();
                } else {
                    needUpload = true;
                    uploadSave();
                }
            }
        }
    }


    /**
     * 重置表单
     */
    public void reset(boolean clearDB) {
        // Does nothing unless clearDB is true. It empties the lists in memory only: files and
        // database rows stay, and neither notSavedForm nor the record button text is changed.
        // Unlike reset(), it also clears the chosen insurance ids.
        if (clearDB) {
            transactionBean = null;
            if (attrList != null && attrList.size() > 0) {
                for (int i = 0; i < attrList.size(); i++) {
                    attrList.get(i).setValue("");
                }
                mAttrAdapter.notifyDataSetChanged();
            }

            if (selectProductBean != null && selectProductBean.getAttributes() != null && selectProductBean
                    .getAttributes().size() > 0) {
                for (AttributeBean attributeBean : selectProductBean.getAttributes()) {
                    // The selected product's own attribute values are blanked as well, so the next
                    // form built from it starts empty.
                    attributeBean.value = "";
                }
            }

            if (videoList != null && videoList.size() > 0) {
                videoList.clear();
                if (mVideoAdapter != null) {
                    mVideoAdapter.notifyDataSetChanged();
                }
            }
            if (photoList != null && photoList.size() > 0) {
                photoList.clear();
                mPhotoAdapter.notifyDataSetChanged();
            }
            if (insuranceTypeChooseIds != null) {
                insuranceTypeChooseIds.clear();
            }

        }
    }

    /**
     * 重置表单
     */
    public void reset() {
        // Starts a new transaction: only unsaved photos and videos and their files are removed,
        // and saved ones stay in the lists. The chosen insurance ids are kept.
        transactionBean = null;
        if (attrList != null && attrList.size() > 0) {
            for (int i = 0; i < attrList.size(); i++) {
                attrList.get(i).setValue("");
            }
            mAttrAdapter.notifyDataSetChanged();
        }

        if (selectProductBean != null && selectProductBean.getAttributes() != null && selectProductBean
                .getAttributes().size() > 0) {
            for (AttributeBean attributeBean : selectProductBean.getAttributes()) {
                attributeBean.value = "";
            }
        }

        clearVideos();
        clearPhotos();
        btnVideoRecord.setText(R.string.business_btn_video_record);
        notSavedForm = false;
    }

    /**
     * 清空图片列表
     */
    private void clearPhotos() {
        // Removes each photo with state -1 and deletes its file. The index is moved back after
        // each removal so the item shifted into that slot is checked too. For example, saved, new,
        // new becomes just saved.
        if (photoList != null && photoList.size() > 0) {
            for (int i = 0; i < photoList.size(); i++) {
                PhotoBean photoBean = photoList.get(i);
                if (photoBean.getState() == -1) {
                    photoList.remove(photoBean);
                    i--;
                    File file = new File(photoBean.getPhotoPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            mPhotoAdapter.notifyDataSetChanged();
        }
    }

    // 清除列表中所有视频
    private void clearVideos(boolean clearDB) {
        // Only with clearDB true: deletes every video's file and, for saved videos with state 0,
        // their database row. Videos with no path, such as placeholders, are skipped for both but
        // are still cleared from the list.
        if (clearDB && videoList != null && videoList.size() > 0) {
            for (VideoBean videoBean : videoList) {
                String path = videoBean.getVideoPath();
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (videoBean.getState() == 0) {
                        VideoRepository.deleteById(videoBean.getId());
                    }
                }
            }
            videoList.clear();
            mVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 清空视频列表
     */
    private void clearVideos() {
        // Removes only unsaved videos with state -1, together with their files. The index steps
        // back after each removal, as in clearPhotos.
        if (videoList != null && videoList.size() > 0) {
            for (int i = 0; i < videoList.size(); i++) {
                VideoBean videoBean = videoList.get(i);
                if (videoBean.getState() == -1) {
                    videoList.remove(videoBean);
                    i--;
                    if (!TextUtils.isEmpty(videoBean.getVideoPath())) {
                        File file = new File(videoBean.getVideoPath());
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            mVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 是否能返回
     *
     * @return true能返回
     */
    public boolean canBack() {
        // Leaving is blocked when the form is marked unsaved and any attribute has a value, or
        // when any photo or video has state -1. After a save, filled attributes alone do not block
        // leaving.
        if (notSavedForm) {
            for (AttributeBean attr : attrList) {
                if (!TextUtils.isEmpty(attr.value)) {
                    return false;
                }
            }
        }
        if (photoList != null && photoList.size() > 0) {
            for (PhotoBean photoBean : photoList) {
                if (photoBean.getState() == -1) {
                    return false;
                }
            }
        }
        if (videoList != null && videoList.size() > 0) {
            for (VideoBean videoBean : videoList) {
                if (videoBean.getState() == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the live list that the adapter shows, not a copy.
     */
    public List<AttributeBean> getAttrList() {
        return attrList;
    }

    public BusinessAttrAdapter getmAttrAdapter() {
        return mAttrAdapter;
    }

    /**
     * Returns the live list that the picker and getInsuranceType use, and it may be null before
     * initInsuranceTypeList or a setter call.
     */
    public ArrayList<String> getInsuranceTypeChooseIds() {
        return insuranceTypeChooseIds;
    }

    /**
     * Copies the ids into the existing list, so the picker's preselection and getInsuranceType see
     * the change. A null argument makes addAll throw a NullPointerException.
     */
    public void setInsuranceTypeChooseIds(ArrayList<String> insuranceTypes) {
        if (insuranceTypeChooseIds == null) {
            insuranceTypeChooseIds = new ArrayList<>();
        }
        insuranceTypeChooseIds.clear();
        insuranceTypeChooseIds.addAll(insuranceTypes);
    }
}
