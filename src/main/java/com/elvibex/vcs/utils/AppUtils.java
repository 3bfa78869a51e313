/*
 * Loads the server's basic configuration and the user's rejected transactions through Retrofit and
 * RxJava, with requests run on a new thread and results delivered on the main thread. The config
 * is cached in ACache and on the application object, and getRejectTransactions reads its first
 * product as the attribute template. For each rejected item it rebuilds a local transaction with
 * attribute and OCR rows in the repositories, then posts an update event. The singleton must be
 * given a Context through init before a loader shows a dialog or caches config. The static helpers
 * build file paths under app-named folders, hash strings to MD5 hex, read package info and toggle
 * a network prompt.
 */
package com.elvibex.vcs.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.elvibex.vcs.R;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.event.BusEventUpdate;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.type.AttrType;
import com.elvibex.vcs.type.EventBusType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.type.VisibilityType;
import com.xjf.repository.utils.AppInfo;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AppUtils {

    /**
     * getBaseConfig reports success only after the config is cached and stored on the application;
     * a missing token, a transport error or an unsuccessful response each lead to
     * onGetBasicConfigError.
     */
    public interface ConfigLoaderCallBack {
        void onGetBasicConfigSuccessful();
        void onGetBasicConfigError();
    }

    /**
     * onSuccess follows a completed save of the rejected transactions; onFailed covers missing
     * login data, a config with no products, transport errors, unsuccessful responses and
     * exceptions raised while parsing or saving.
     */
    public interface RejectLoaderCallBack {
        void onSuccess();
        void onFailed();
    }


    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile AppUtils mInstance = null;
    /**
     * Set by init and used to create loading dialogs and the ACache; it stays null until init is
     * called, and each init call replaces it.
     */
    private Context mContext;
    /**
     * The config loader's dialog. The reject loader keeps its own, so two loads at once each
     * dismiss their own dialog.
     */
    private Dialog progressDialog;

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from each creating one.
     */
    public static AppUtils getInstance() {
        if (mInstance == null) {
            synchronized (AppUtils.class) {
                if (mInstance == null) {
                    mInstance = new AppUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns this so calls can chain, as in getInstance().init(context).getBaseConfig(true).
     */
    public AppUtils init(Context mContext) {
        this.mContext = mContext;
        return this;
    }

    /**
     * 加载基本配置文件
     */
    public void getBaseConfig(final ConfigLoaderCallBack mConfigLoaderCallBack, final boolean isShowLoading) {
        // Without a token the error callback runs at once, on the calling thread, and no request
        // is sent.
        final YHSLApplication app = YHSLApplication.getInstance();

        if (app.token == null) {
            if (mConfigLoaderCallBack != null) {
                mConfigLoaderCallBack.onGetBasicConfigError();
            }
        } else {
            RetrofitManage retrofitManage = RetrofitManage.getInstance();
            ApiService apiService = retrofitManage.create(ApiService.class);
            apiService.getBaseConfig(app.token, "mobile")
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HttpRequestResultBean>() {
                        // RxJava runs onStart on the thread that calls subscribe, before
                        // subscribeOn moves the request, so with isShowLoading true this method
                        // must be called from the main thread, where the dialog is shown.
                        @Override
                        public void onStart() {
                            if (isShowLoading) {
                                progressDialog = LoadingDialog.create(mContext, R.string.load_tips_config);
                                progressDialog.show();
                            }
                        }

                        // onCompleted follows onNext, so the dialog stays up while the callback
                        // runs and is dismissed afterwards.
                        @Override
                        public void onCompleted() {
                            if (isShowLoading && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                        // Exceptions thrown inside onNext, including from a callback, are routed
                        // here by RxJava's safe subscriber, so the error callback can follow an
                        // earlier success callback.
                        @Override
                        public void onError(Throwable e) {
                            if (isShowLoading && progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            if (mConfigLoaderCallBack != null) {
                                mConfigLoaderCallBack.onGetBasicConfigError();
                            }
                        }

                        @Override
                        public void onNext(HttpRequestResultBean requestResultBean) {
                            // The parsed config goes to ACache under "baseconfig" and to
                            // app.mBasicConfigBean, the field getRejectTransactions reads its
                            // products from.
                            if (requestResultBean != null && requestResultBean.isSuccess()) {
                                BasicConfigBean basicConfig = requestResultBean.getContentInstance(BasicConfigBean.class);
                                ACache.get(mContext).put("baseconfig", basicConfig);
                                app.mBasicConfigBean = basicConfig;
                                if (mConfigLoaderCallBack != null) {
                                    mConfigLoaderCallBack.onGetBasicConfigSuccessful();
                                }
                            } else {
                                // An unsuccessful response still ends with onCompleted, which
                                // dismisses the dialog.
                                if (mConfigLoaderCallBack != null) {
                                    mConfigLoaderCallBack.onGetBasicConfigError();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 加载基本配置文件
     *
     * @param isShowLoading
     */
    public void getBaseConfig(final boolean isShowLoading) {
        // Without a callback this only refreshes the cached and in-memory config.
        getBaseConfig(null, isShowLoading);
    }

    //获取驳回件数据 并存到数据库中
    public void getRejectTransactions(final RejectLoaderCallBack rejectLoaderCallBack, final boolean isShowLoading) {
        // A request needs a token and a logged-in user with a non-empty name; otherwise onFailed
        // runs at once and nothing is sent.
        final YHSLApplication app = YHSLApplication.getInstance();
        UserBean userBean = app.userBean;
        if (app.token == null || userBean == null || TextUtils.isEmpty(userBean.getName())) {
            if (rejectLoaderCallBack != null) {
                rejectLoaderCallBack.onFailed();
            }
            return;
        }
        // If there are no products, the callback gets onFailed and no request is sent.
        if (app.mBasicConfigBean == null || app.mBasicConfigBean.getProductList() == null || app.mBasicConfigBean.getProductList().size() == 0) {
            if (rejectLoaderCallBack != null) {
                rejectLoaderCallBack.onFailed();
            }
            return;
        }
        // The first product's attributes serve as the template for every rejected transaction in
        // the response.
        final ProductBean productBean = app.mBasicConfigBean.getProductList().get(0);
        String username = userBean.getName();
        RetrofitManage retrofitManage = RetrofitManage.getInstance();
        ApiService apiService = retrofitManage.create(ApiService.class);
        // Requested with the user's name and token, using the same thread switching as the config
        // load.
        apiService.getRejectTransactions(username, app.token).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpRequestResultBean>() {
                    private Dialog progressDialog;

                    @Override
                    public void onStart() {
                        if (isShowLoading) {
                            progressDialog = LoadingDialog.create(mContext, R.string.load_tips_config);
                            progressDialog.show();
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (isShowLoading && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isShowLoading && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        if (rejectLoaderCallBack != null) {
                            rejectLoaderCallBack.onFailed();
                        }
                    }

                    @Override
                    public void onNext(HttpRequestResultBean requestResultBean) {
                        if (requestResultBean != null && requestResultBean.isSuccess()) {
                            // The response is parsed and saved with or without a callback.
                            try {
                                // The content must be a JSON array of objects; any other shape
                                // throws a ClassCastException here or inside the save, which the
                                // catch below handles.
                                List<Map<String, Object>> arrayList = (List<Map<String, Object>>) requestResultBean.content;
                                List<AttributeBean> attributeList = productBean.getAttributes();
                                saveRejectTransactions(arrayList, attributeList);
                                if (rejectLoaderCallBack != null) {
                                    rejectLoaderCallBack.onSuccess();
                                }
                            } catch (Exception e) {
                                // Sending the exception to onError dismisses the dialog and calls
                                // onFailed; transactions saved before the exception stay stored,
                                // since each repository call writes on its own.
                                this.onError(e);
                            }
                        } else {
                            if (rejectLoaderCallBack != null) {
                                rejectLoaderCallBack.onFailed();
                            }
                        }
                    }
                });
    }

    /**
     * Removes the transaction row and its videos, photos and attribute rows, all keyed by the
     * local row id.
     */
    private void deleteTransaction(TransactionBean transactionBean) {
        TransactionRepository.deleteById(transactionBean.getId());
        VideoRepository.deleteByTransactionId(transactionBean.getId());
        PhotoRepository.deleteByTransactionId(transactionBean.getId());
        TransactionAttributeRepository.deleteByTransactionId(transactionBean.getId());
    }

    /**
     * For each rejected item it decides whether a local copy must be replaced, inserts a fresh
     * transaction, fills the attribute template from the item's businessMeta and writes attribute
     * and OCR rows linked to the new row id.
     */
    private void saveRejectTransactions(List<Map<String, Object>> arrayList, List<AttributeBean> baseAttributeList) {
        if (arrayList != null) {
            for (Map<String, Object> map : arrayList) {
                // The server id is stored as the transaction id and used to find an existing local
                // copy.
                String id = (String) map.get("id");
                int transactionVersion = 0;
                // Gson reads untyped numbers as Double, so a version of 3 arrives as "3.0"; read as
                // a number it gives 3, as does a plain "3". A missing version stays 0.
                String version = String.valueOf(map.get("version"));
                if (map.get("version") != null && !TextUtils.isEmpty(version)) {
                    transactionVersion = (int) Double.parseDouble(version);
                }
                TransactionBean transactionBean = TransactionRepository.getByTransactionId(id);
                // An existing local copy is replaced only in the two cases below; otherwise the
                // server item is ignored and the local copy, with any edits, is kept.
                if (transactionBean != null) {
                    if (transactionBean.getState() == 2) {
                        deleteTransaction(transactionBean);//以上传的当时单据直接进行删除操作
                    } else if (transactionBean.getVersion() != null && transactionBean.getVersion() < transactionVersion
                            && transactionBean.getVisibility() == VisibilityType.VISIBILITY_GONE.getStatus()) {//隐藏的单据进行物理删除
                        // Example: a hidden local copy at version 2 and a server version of 3 is
                        // deleted and recreated, while a local version of 3 against a server
                        // version of 3 is skipped.
                        deleteTransaction(transactionBean);
                    } else {//已存在的单据 跳过
                        continue;
                    }
                }
                // The recreated row starts at state 0, waiting to upload, flagged as rejected,
                // visible, stamped with the current time and carrying the server's version and
                // reject reason.
                transactionBean = new TransactionBean();
                transactionBean.setUserName((String) map.get("uploader"));
                transactionBean.setTransactionId(id);
                transactionBean.setThem((String) map.get("title"));
                transactionBean.setProductId((String) map.get("productID"));
                transactionBean.setRejectReason((String) map.get("rejectReason"));
                transactionBean.setState(0);
                transactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());//待上传
                transactionBean.setCreateTime(Calendar.getInstance().getTime());
                transactionBean.setReject(true);
                transactionBean.setVersion(transactionVersion);
                transactionBean.setVisibility(VisibilityType.VISIBILITY_VISIBLE.getStatus());//发现新的
                // The returned local row id is the foreign key for every attribute and OCR row
                // below.
                long longId = TransactionRepository.insertOrUpdate(transactionBean);
                // Gson reads JSON objects into LinkedTreeMap; the values are read as strings, and
                // a missing or empty map leaves the transaction saved without attribute rows.
                LinkedTreeMap<String, String> meta = (LinkedTreeMap<String, String>) map.get("businessMeta");

                if (meta == null || meta.size() <= 0) {
                    continue;
                }
                if (baseAttributeList == null || baseAttributeList.size() <= 0) {
                    continue;
                }
                // subList is a view over the same AttributeBean objects held by the product in
                // app.mBasicConfigBean, so every setValue below changes that shared config; this
                // is why values are blanked at the start of each pass.
                List<AttributeBean> attributeList = baseAttributeList.subList(0, baseAttributeList.size());

                Set<String> keys = meta.keySet();
                List<TransactionAttributeBean> oldAttrList = new ArrayList<>();
                for (int i = 0; i < baseAttributeList.size(); i++) {
                    // Values left by the previous transaction are blanked first, so a key missing
                    // from this metadata is stored empty.
                    attributeList.get(i).setValue("");
                    if (attributeList.get(i).getAttrOcr() != null) {
                        for (AttrOcrAttr ocrAttr : attributeList.get(i).getAttrOcr()) {
                            ocrAttr.setValue("");
                        }
                    }
                    // Each meta key is tried against the attribute: an OCR attribute matches on
                    // its sub-attribute keys, any other on its own key. Example: with meta
                    // {"name":"A","ocr_id_no":"x"}, a STRING attribute keyed "name" gets "A" and
                    // an OCR sub-attribute keyed "ocr_id_no" gets "x".
                    for (String key : keys) {
                        if (TextUtils.equals(attributeList.get(i).getType(), AttrType.ATTR_TYPE_OCR.getType())) {//ocr的字段进行循环遍历
                            List<AttrOcrAttr> ocrAttrs = attributeList.get(i).getAttrOcr();
                            if (ocrAttrs != null && ocrAttrs.size() > 0) {
                                for (AttrOcrAttr ocrAttr : ocrAttrs) {
                                    if (TextUtils.equals(ocrAttr.getKey(), key)) {
                                        ocrAttr.setValue(meta.get(key));
                                    }
                                }
                            }
                        } else if (TextUtils.equals(attributeList.get(i).getKey(), key)) {
                            attributeList.get(i).setValue(meta.get(key));
                        }
                    }
                    attributeList.get(i).setTransactionId(longId);
                }

                // Every template attribute gets a row, including those no meta key matched, which
                // are stored with an empty value.
                for (int i = 0; i < attributeList.size(); i++) {
                    AttributeBean attr = attributeList.get(i);
                    TransactionAttributeBean attributeBean = new TransactionAttributeBean();
                    attributeBean.setTransactionId(longId);
                    attributeBean.setKey(attr.getKey());
                    attributeBean.setValue(attr.getValue());
                    attributeBean.setDesc(attr.getDesc());
                    attributeBean.setType(attr.getType());
                    attributeBean.setRequired(attr.isRequired());
                    long tSAID = TransactionAttributeRepository.insertOrUpdate(attributeBean);
                    List<AttrOcrAttr> attrOcrAttrList = attr.getAttrOcr();
                    // OCR rows are written only when the attribute insert returned a non-negative
                    // id, which becomes their parent attribute id.
                    if (tSAID >= 0 && attrOcrAttrList != null && attrOcrAttrList.size() > 0) {
                        for (int j = 0; j < attrOcrAttrList.size(); j++) {
                            AttrOcrAttr ocrAttr = attrOcrAttrList.get(j);
                            OcrAttributeBean ocrAttributeBean = new OcrAttributeBean();
                            ocrAttributeBean.setTransactionId(longId);
                            ocrAttributeBean.setTSAttrId(tSAID);
                            ocrAttributeBean.setKey(ocrAttr.getKey());
                            ocrAttributeBean.setValue(ocrAttr.getValue());
                            if (TextUtils.equals(ocrAttributeBean.getKey(), "insuranceapplyno")) {//将保险申请号设置为保单属性
                                transactionBean.setInsuranceapplyNo(ocrAttributeBean.getValue());
                                // The transaction is saved again so the stored row carries the
                                // insurance apply number taken from the OCR value.
                                TransactionRepository.insertOrUpdate(transactionBean);
                            }
                            OcrAttrRepository.insertOrUpdate(ocrAttributeBean);
                        }
                    }

                }
            }
        }
        // Posted on every call, even when the list is null, so listeners refresh after any reject
        // load that reached the save.
        EventBus.getDefault().post(new BusEventUpdate(EventBusType.EVENT_TYPE_UPDATE));
    }

    //网络监测
    public static boolean isNetConnect(int netMobile) {
        // Codes 1 and 0 count as connected; -1 and any other code count as not connected.
        switch (netMobile) {
            case 1:
                return true;
            case 0:
                return true;
            case -1:
                return false;
        }
        return false;
    }

    public static void showNetPrompt(TextView tvPrompt, int netMobile) {
        // The prompt is hidden while connected and shown otherwise.
        if (isNetConnect(netMobile)) {
            tvPrompt.setVisibility(View.GONE);
        } else {
            tvPrompt.setVisibility(View.VISIBLE);
        }
    }

    public static void openSettings(Context mContext) {
        // Opens the system Settings screen from the given context.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        mContext.startActivity(intent);
    }

    public static String getSDPath() {
        File sdDir = null;

        // A mounted card gives the external storage root.
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        } else {
            // Without a mounted card the files go to the app's own storage.
            sdDir = YHSLApplication.getInstance().getFilesDir();
        }

        return sdDir.toString();
    }

    /**
     * Builds <storage>/<package>/temp/transaction.txt, creating the folders and an empty file when
     * missing; the File is returned even if creation failed, with the IOException only printed.
     */
    public static File getAttrbuteTempFile(Context context) {
        String filePath = AppUtils.getSDPath() + File.separator + context.getApplicationContext().getPackageName() + File.separator + "temp";
        File path = new File(filePath);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        filePath = filePath + File.separator + "transaction.txt";
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static File getTransactionZipFile(Context context, String outFileName) {
        // Same scheme as the temp file, but under a zip folder and with the caller's file name.
        String filePath = AppUtils.getSDPath() + File.separator + context.getApplicationContext().getPackageName() + File.separator + "zip";
        File path = new File(filePath);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        filePath = filePath + File.separator + outFileName;
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    public static boolean copyFile(File srcFile, File destFile) {
        return com.xjf.repository.utils.FileUtils.copyFile(srcFile, destFile);
    }

    /**
     * Copies the image to the image folder, named by the uuid plus the source file's suffix, and
     * returns the destination path whatever copyFile returns.
     */
    public static String copyCompressFile(String compressPath, Context context, String uuid) {
        File imageFile = new File(compressPath);
        String fileName = uuid + FileUtils.getByFileSuffix(compressPath);
        File descFile = getImageFile(context, fileName);
        copyFile(imageFile, descFile);
        return descFile.getAbsolutePath();
    }

    public static File getImageFile(Context context, String outFileName) {
        // Creates only the image folder; the returned file itself is not created.
        String filePath = AppUtils.getSDPath() + File.separator + context.getApplicationContext().getPackageName() + File.separator + "image";
        File path = new File(filePath);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        filePath = filePath + File.separator + outFileName;
        return new File(filePath);
    }

    public static File getTakePhoto(Context context, String outFileName) {
        String filePath = AppUtils.getSDPath() + File.separator + context.getApplicationContext().getPackageName() + File.separator + "photo";
        File path = new File(filePath);
        if (!path.exists() || !path.isDirectory()) {
            path.mkdirs();
        }
        // ".jpg" is appended, so a name of "abc" gives <storage>/<package>/photo/abc.jpg.
        filePath = filePath + File.separator + outFileName + ".jpg";
        return new File(filePath);
    }

    public static String getMd5(String value) {
        String s = "";
        // A null input gives an empty string instead of a hash.
        if (value == null) {
            return s;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
        // input.
        byte[] bs = digest.digest(value.getBytes());
        StringBuilder sb = new StringBuilder(40);
        for (byte x : bs) {
            // A byte whose high four bits are zero gets a leading "0", so 0x0a becomes "0a" while
            // 0xff stays "ff"; the 16 digest bytes always yield 32 lowercase hex characters.
            if ((x & 0xff) >> 4 == 0) {
                sb.append("0").append(Integer.toHexString(x & 0xff));
            } else {
                sb.append(Integer.toHexString(x & 0xff));
            }
        }
        s = sb.toString();
        return s;
    }

    public static AppInfo getAppInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup fails, the error is printed and null is returned.
        return (pi != null) ? getBean(pm, pi) : null;

    }

    private static AppInfo getBean(PackageManager pm, PackageInfo pi) {
        ApplicationInfo ai = pi.applicationInfo;
        String name = ai.loadLabel(pm).toString();
        Drawable icon = ai.loadIcon(pm);
        String packageName = pi.packageName;
        String packagePath = ai.sourceDir;
        String versionName = pi.versionName;
        int versionCode = pi.versionCode;
        // The app counts as installed on external storage when FLAG_EXTERNAL_STORAGE is set, and
        // as a user app when FLAG_SYSTEM is not set.
        boolean isSD = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        boolean isUserApp = (ai.flags & ApplicationInfo.FLAG_SYSTEM)
                != ApplicationInfo.FLAG_SYSTEM;
        return new AppInfo(name, icon, packageName, packagePath, versionName,
                versionCode, isSD, isUserApp);
    }

    public static String getVersion() {
        AppInfo appInfo = getAppInfo(YHSLApplication.getInstance());
        // Produces "Android-" plus the version code, so version code 12 gives "Android-12".
        return "Android-"+appInfo.getVersionCode();
    }
}
