/*
 * Uploads one stored transaction's videos and photos to storage servers block by block and then
 * commits the transaction record, as a step machine running inside an IntentService.
 * onHandleIntent loads the transaction and spins run(), which reads the step held in the shared
 * message slot and calls its method. Each step, or the HTTP or Rx callback it starts, stores the
 * next step through sendMessage, while MS_WAIT idles the loop during a request. Each file goes
 * through a block profile query, the missing blocks, a completion check, a merge and, for ORIGINAL
 * videos, a transcode; fileIndex walks the videos, then the photos. MS_STOP ends the loop.
 */
package com.elvibex.vcs.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.elvibex.vcs.R;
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
import com.elvibex.vcs.event.BusEventServiceTextMsg;
import com.elvibex.vcs.event.BusEventUploadState;
import com.elvibex.vcs.http.ApiService;
import com.elvibex.vcs.http.HttpCallBack;
import com.elvibex.vcs.http.HttpDefaultResult;
import com.elvibex.vcs.http.HttpUtil;
import com.elvibex.vcs.http.RetrofitManage;
import com.elvibex.vcs.listener.ServiceListener;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.model.basicConfig.OrgUploadPolicyBean;
import com.elvibex.vcs.model.basicConfig.OriginalBean;
import com.elvibex.vcs.model.http.HttpRequestResultBean;
import com.elvibex.vcs.model.transaction.LocationBean;
import com.elvibex.vcs.model.transaction.RecordBean;
import com.elvibex.vcs.type.DeleteType;
import com.elvibex.vcs.type.FileType;
import com.elvibex.vcs.type.SwitchType;
import com.elvibex.vcs.type.TransCodingType;
import com.elvibex.vcs.type.UploadState;
import com.elvibex.vcs.utils.NetUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.xjf.repository.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UploadService extends IntentService
{
    /**
     * Milliseconds the device vibrates when the loop handles MS_STOP.
     */
    private static final long VIBRATE_DURATION = 200;
    private UserBean userBean;
    private String token;
    private String tenantId;
    /**
     * The transaction being uploaded. It is package-private so that CompressVideoSubscriber can
     * update it. MS_STOP sets it to null, and the progress listener and the commit callback check
     * for that because they may still run afterwards.
     */
    TransactionBean transactionBean;
    /**
     * 文件块大小为BLOCK_SIZE
     */
    private static final long BLOCK_SIZE = 524288;//512*1024
    /**
     * Maps a file type to the bucket name sent in the block and merge headers; the transcode
     * request always uses the ORIGINAL entry. A type not in the map gives a null header value.
     */
    private static HashMap<String, String> bucketMap = new HashMap<>();

    static
    {
        bucketMap.put("ORIGINAL", "vcs_record_original");
        bucketMap.put("ORIGINAL_COMPRESS", "vcs_record_original_compress");
        bucketMap.put("EDITED", "vcs_record_edited");
        bucketMap.put("EDITED_COMPRESS", "vcs_record_edited_compress");
        bucketMap.put("PHOTO", "vcs_record_photo");
    }

    /**
     * proFileStr holds one '0' or '1' per block, from the server profile, and uploadBlock reads it
     * by index. cookies is taken from the first profile response that carries any and is sent with
     * the later block, completion and merge requests.
     */
    private String proFileStr, cookies;
    /**
     * The file currently being sent; mergeFile adds its length to finishedFileCountSize, so it
     * must still point at the merged file when that callback runs.
     */
    private File uploadFile;
    /**
     * The video last chosen by uploadFile; updateTransCodingResult records the transcode status on
     * it.
     */
    private VideoBean videoBean;
    private PhotoBean photoBean;
    /**
     * Videos of the transaction in upload order, indexed by fileIndex before any photo;
     * CompressVideoSubscriber appends compressed copies to it.
     */
    List<VideoBean> videoList;
    private List<PhotoBean> photoList;
    /**
     * Number of videos plus photos; it grows by one with each compressed copy added to videoList.
     */
    int fileCount;
    /**
     * The next block to send, and the number of blocks in uploadFile, which uploadFile computes as
     * a rounded-up division by BLOCK_SIZE.
     */
    private long blockIndex;
    private long blockCount;
    /**
     * Upload targets for each file type plus the commit URL, captured by prepareUpload from the
     * application configuration.
     */
    private OrgUploadPolicyBean orgUploadPolicy;
    /**
     * Server key of the current file, used in every profile, block, merge and transcode URL. It is
     * generated once per file and stored on the file's bean, so a later run asks about the same
     * object.
     */
    private String objectId;
    /**
     * Type of the current file, either a video type or PHOTO; it selects the bucket and, in
     * mergeFile, whether a transcode follows.
     */
    private String fileType;
    /**
     * Storage target of the current file (address, access key and secret), looked up from
     * orgUploadPolicy by type.
     */
    private OriginalBean uploadConfig;
    /**
     * Bytes of the files merged so far; the progress listener adds the current file's block offset
     * to this base.
     */
    private long finishedFileCountSize;
    /**
     * Position in the combined list: values below videoList.size() select a video, and higher
     * values select the photo at fileIndex minus that size.
     */
    private int fileIndex;
    /**
     * The single shared step slot, written by sendMessage and polled by run.
     */
    private UploadMessage message;

    public UploadService()
    {
        super("YHSLUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "UploadService-onHandleIntent");
        // The slot is created on the first intent and reused by later ones; its previous step
        // stays in place until MS_START replaces it.
        if(message == null)
        {
            message = new UploadMessage();
        }
        if(intent != null)
        {
            Long id = (Long) intent.getSerializableExtra("transactionId");
            transactionBean = TransactionRepository.getById(id);
            // State 2 is what a successful commit stores, so a committed transaction is not
            // uploaded again. A transaction that cannot be found is ignored as well.
            if(transactionBean == null || (transactionBean.getState().intValue() == 2))
            {
                return;
            }
            // MS_START is the only step that can replace a MS_STOP left by an earlier run, so it
            // must be stored before run starts reading the slot. run blocks this worker thread
            // until MS_STOP, so later intents wait in the IntentService queue.
            sendMessage(MS.MS_START , null);
            compressIndex = 0;
            isRun = true;
            run();
        }
    }

    /**
     * CompressVideoSubscriber compares this with videoList.size() to choose between another
     * compression and the file upload; it is reset for each intent and after a commit.
     */
    int compressIndex = 0;

    /**
     * ms is volatile because callbacks on other threads write it while the loop thread polls it
     * without taking the lock.
     */
    private class UploadMessage {
        public volatile MS ms;
        public Object obj;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "UploadService-onCreate");

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "UploadService-onStart");


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "UploadService-onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * An unfinished transaction still held at destruction is stored as failed. The MS_STOP branch
     * sets the field to null, so after a normal stop nothing is changed here.
     */
    @Override
    public void onDestroy()
    {
        Logger.i(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + "UploadService-onDestroy");
        if(transactionBean != null && (transactionBean.getState().intValue() != 2))
        {
            transactionBean.setUploadState(UploadState.STATUS_UPLOAD_FAILED.getStatus());
            TransactionRepository.insertOrUpdate(transactionBean);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Loop flag; only the MS_STOP branch clears it, and each intent sets it again.
     */
    private boolean isRun = true;

    private void run()
    {
        // Each pass handles the step in the slot. A synchronous step stores the next step before
        // it returns. A step that starts a request first stores MS_WAIT, so the loop idles until
        // the callback stores the next step. If MS_WAIT were stored after the request started, it
        // could overwrite a callback that had already answered.
        while (isRun)
        {
            switch(message.ms)
            {
                case MS_START:
                    prepareUpload();
                    break;
                case MS_STOP:
                    // The vibration marks the end of the run. Clearing transactionBean makes
                    // pending callbacks, updateTransactionState and onDestroy skip it.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VIBRATE_DURATION);
                    transactionBean = null;
                    isRun = false;
                    break;
                case MS_ERROR:
                    onError();
                    break;
                case MS_UPLOAD_TRANSACTION:
                    uploadTransaction();
                    break;
                case MS_COMMIT_TRANSACTION:
                    sendMessage(MS.MS_WAIT, null);
                    // createTransaction reads the database on this loop thread. It returns null
                    // when login or configuration data is missing, and commitTransaction turns
                    // that into MS_ERROR.
                    commitTransaction(createTransaction(transactionBean));
                    break;
                case MS_UPLOAD_FILE:
                    uploadFile();
                    break;
                case MS_UPLOAD_BLOCK:
                    sendMessage(MS.MS_WAIT, null);
                    uploadBlock();
                    break;
                case MS_COMPRESS_VIDEO:
                    sendMessage(MS.MS_WAIT, null);
                    compressVideo();
                    break;
                case MS_PRO_FILE:
                    sendMessage(MS.MS_WAIT, null);
                    getProFile();
                    break;
                case MS_HEAD_COMPLETE_STATES:
                    sendMessage(MS.MS_WAIT, null);
                    headCompleteStatus();
                    break;
                case MS_MERGE_FILE:
                    sendMessage(MS.MS_WAIT, null);
                    mergeFile();
                    break;
                case MS_CODEED:
                    sendMessage(MS.MS_WAIT, null);
                    videoTransCoding();
                    break;
                case MS_WAIT:
                    // MS_WAIT polls every 100 ms; an interruption is only logged and the loop goes
                    // on.
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The video handed to doCompressVideo and CompressVideoSubscriber; the subscriber clears it
     * after each result.
     */
    VideoBean needCompressVideo;

    /**
     * No compression is started from this step: it moves straight on to the file upload.
     */
    private void compressVideo()
    {
        sendMessage(MS.MS_UPLOAD_FILE, null);
    }

    /**
     * Returns false without compressing when the video has no path, or when free storage is below
     * a fifth of the input size; a 500,000,000-byte video needs 100,000,000 bytes free. Otherwise
     * it returns the result of VideoUtils.compressVideoFfmpeg, whose output
     * CompressVideoSubscriber reads from VideoUtils.compressedFilepath.
     */
    final Boolean doCompressVideo()
    {
        String inputVideoPath = needCompressVideo.getVideoPath();
        boolean result = false;
        if(inputVideoPath != null)
        {
            File inputFile = new File(inputVideoPath);
            long needSize = inputFile.length() / 5;
            if(VideoUtils.getSDFreeSize() < needSize)
            {
                showTextMSG("储存容量不足，不能完成压缩！");
            }
            else
            {
                result = VideoUtils.compressVideoFfmpeg(inputVideoPath);
            }
        }
        return result;
    }

    /**
     * Shows the MS_ERROR payload, if there is one, as a first line before a failure notice that
     * carries the transaction's getThem value. It then stores and broadcasts the transaction as
     * failed and stops the run.
     */
    private void onError()
    {
        String prefix;
        if(message.obj == null)
        {
            prefix = "";
            message.obj = prefix;
        }
        else
        {
            // The cast relies on the payload being a String, which every MS_ERROR call in these
            // classes passes.
            prefix = (String) message.obj;
            prefix += "\n";
        }
        showTextMSG(prefix + "业务单 " + transactionBean.getThem() + " 上传失败！");
        transactionBean.setUploadState(UploadState.STATUS_UPLOAD_FAILED.getStatus());
        TransactionRepository.insertOrUpdate(transactionBean);
        updateProgress();
        sendMessage(MS.MS_STOP, null);
    }

    private void showTextMSG(String msg)
    {
        if(msg != null)
        {
            EventBus.getDefault().post(new BusEventServiceTextMsg(msg));
        }
    }

    /**
     * Asks the server which blocks of objectId already exist with GET {ip}/rbu/{objectId}/profile.
     * A 404 means none: the profile is set empty, and uploadBlock then sends every block. A 200
     * body starting with '0' or '1' is kept as the per-block flags. Any other answer stops the
     * request and queues MS_ERROR.
     */
    private void getProFile()
    {
        String url = uploadConfig.getIpAddr();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }
        // A base address may come with or without a trailing slash; one is added only when
        // missing, so the relative path joins without a doubled separator.
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        url += "rbu/" + objectId + "/profile";
        // The handle is kept in a field so that the callbacks can stop the request and read its
        // cookies.
        httpUtil = HttpUtil.AsyncRequest(url, null, null, cookies, "GET", new HttpCallBack<String>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception e)
            {
                if(errorCode != 404)
                {
                    httpUtil.stop();
                    sendMessage(MS.MS_ERROR, "获取文件上传状态失败！\n" + e.getMessage());
                }
                else
                {
                    proFileStr = "";
                    sendMessage(MS.MS_UPLOAD_BLOCK, null);
                    // Cookies are captured only while none are held, so the first response that
                    // carries them wins for the rest of the run.
                    if(cookies == null)
                    {
                        String updateCookies = httpUtil.getCookies();
                        if(updateCookies != null)
                        {
                            cookies = updateCookies;
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String data, HttpUtil.HttpResponseData response)
            {
                if(response != null && response.code == 200 && !TextUtils.isEmpty(data))
                {
                    // A profile is a string of '0'/'1' flags, one per block; any other body counts
                    // as a failed lookup.
                    if(!data.startsWith("1") && !data.startsWith("0"))
                    {
                        httpUtil.stop();
                        sendMessage(MS.MS_ERROR, "获取文件上传状态失败！");
                    }
                    else
                    {
                        proFileStr = data;
                        sendMessage(MS.MS_UPLOAD_BLOCK, null);
                        if(cookies == null)
                        {
                            String updateCookies = httpUtil.getCookies();
                            if(updateCookies != null)
                            {
                                cookies = updateCookies;
                            }
                        }
                    }
                }
                else
                {
                    httpUtil.stop();
                    sendMessage(MS.MS_ERROR, "获取文件上传状态失败！");
                }
            }

            @Override
            public void onComplete()
            {
            }
        });
    }

    /**
     * Ensures the uploaded size is not null before broadcasting, so the event never carries a null
     * value.
     */
    private void updateProgress()
    {
        if(transactionBean.getUploadedSize() == null)
        {
            transactionBean.setUploadedSize(0L);
        }
        updateTransactionState();
    }

    /**
     * Checks that the upload can start. When getNetWorkState returns 0 and the only-WiFi switch is
     * on, it shows a notice and returns without storing a new step, so the loop calls it again on
     * its next pass. State 0 stops the run. Otherwise checkEnvironment must pass before the user,
     * token, tenant and upload policy are captured for the later steps.
     */
    private void prepareUpload()
    {
        int netType = NetUtils.getNetWorkState(getApplicationContext());
        if(netType == 0 && SwitchType.isOnlyWifi(getApplicationContext()))
        {
            showTextMSG(getApplicationContext().getString(R.string.string_only_wifi_upload));
            return;
        }
        if(transactionBean.getState().intValue() == 0)
        {
            sendMessage(MS.MS_STOP, null);
            return;
        }
        if(transactionBean.getState() == null)
        {
            transactionBean.setState(1);
        }
        CheckUploadEnvironmentResult hint = checkEnvironment(getApplicationContext());
        if(hint.code != 0)
        {
            sendMessage(MS.MS_ERROR, hint.describe);
        }
        else
        {
            YHSLApplication app = YHSLApplication.getInstance();
            userBean = app.userBean;
            token = app.token;
            tenantId = app.mBasicConfigBean.tenantId;
            orgUploadPolicy = app.mBasicConfigBean.org.orgUploadPolicy;
            sendMessage(MS.MS_UPLOAD_TRANSACTION, null);
        }
    }


    /**
     * Checks in order and reports the first problem found. Code -1 means a missing user or token.
     * Code -2 means missing configuration, upload policy or tenant. Code -3 means checkNetworkType
     * returned 0. Code -4 means any type other than 4 while the only-WiFi switch is on.
     * prepareUpload treats any code other than 0 as a failure and shows describe.
     */
    public static CheckUploadEnvironmentResult checkEnvironment(Context context)
    {
        YHSLApplication app = YHSLApplication.getInstance();
        CheckUploadEnvironmentResult hint = new CheckUploadEnvironmentResult();
        if(app.userBean == null || app.token == null)
        {
            hint.code = -1;
            hint.describe = "登录已经失效，无法创建上传业务单";
        }
        else if(app.mBasicConfigBean == null || app.mBasicConfigBean.getOrg().getOrgUploadPolicy() == null || app.mBasicConfigBean.getTenantId() == null)
        {
            hint.code = -2;
            hint.describe = "配置不存在，无法创建上传业务单";
        }
        else
        {
            int netType = NetUtils.checkNetworkType(context);
            if(netType == 0)
            {
                hint.code = -3;
                hint.describe = "没有网络不能上传，请检查网络设置";
            }
            else
            {
                if(netType != 4 && SwitchType.isOnlyWifi(context))
                {
                    hint.code = -4;
                    hint.describe = "您设置了仅在WIFI环境上传，当前不能上传";
                }
            }
        }
        return hint;
    }

    /**
     * Loads the transaction's videos and photos and sets missing states to 0.
     * recoverUploadProgress then rebuilds both sizes from disk, so a resumed run counts files
     * already at state 2 as done. Finally it sets state 1, broadcasts, and continues with
     * MS_COMPRESS_VIDEO, or stops when there is no video, even if there are photos.
     */
    private void uploadTransaction()
    {
        if(transactionBean.getUploadState() == null)
        {
            transactionBean.setUploadState(UploadState.STATUS_UPLOAD_WAITE.getStatus());
        }
        transactionBean.setUploadedSize(0L);
        transactionBean.setCountSize(0L);
        videoList = VideoRepository.getByTransactionId(transactionBean.getId());
        if(videoList != null)
        {
            for(int i = 0; i < videoList.size(); i++)
            {
                if(videoList.get(i).getState() == null)
                {
                    videoList.get(i).setState(0);
                }
                // A video with an unrecognised type becomes ORIGINAL when it is first in the list
                // and EDITED otherwise, so every video maps to a storage target in
                // getUploadConfig.
                if(!isEffectiveType(videoList.get(i).getType()))
                {
                    if(i == 0)
                    {
                        videoList.get(i).setType("ORIGINAL");
                    }
                    else
                    {
                        videoList.get(i).setType("EDITED");
                    }
                }
            }
        }
        photoList = PhotoRepository.getByTransactionId(transactionBean.getId());
        if(photoList != null)
        {
            for(int i = 0; i < photoList.size(); i++)
            {
                if(photoList.get(i).getState() == null)
                {
                    photoList.get(i).setState(0);
                }
            }
        }
        recoverUploadProgress();
        // Videos come first in the combined index: with 2 videos and 3 photos, fileCount is 5, and
        // fileIndex values 2 to 4 select photos 0 to 2.
        fileCount = (videoList == null ? 0 : videoList.size()) + (photoList == null ? 0 : photoList.size());
        fileIndex = 0;
        transactionBean.setState(1);
        updateTransactionState();
        if(videoList != null && videoList.size() > 0)
        {
            sendMessage(MS.MS_COMPRESS_VIDEO, null);
        }
        else
        {
            sendMessage(MS.MS_STOP, null);
        }
    }

    /**
     * Accepts only the four video types; a null type throws NullPointerException, because a switch
     * on a String dereferences it.
     */
    private boolean isEffectiveType(String type)
    {
        boolean result;
        switch(type)
        {
            case "ORIGINAL":
            case "EDITED":
            case "ORIGINAL_COMPRESS":
            case "EDITED_COMPRESS":
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Chooses the file at fileIndex and prepares it for sending. Finished files (state 2) are
     * skipped one per loop pass by advancing fileIndex and storing MS_UPLOAD_FILE again; a
     * finished ORIGINAL whose transcode has not succeeded goes to MS_CODEED first. A file still to
     * be sent is marked state 1, has objectId, uploadConfig and fileType set, and gets its blocks
     * counted before the step moves to MS_PRO_FILE. Once fileIndex reaches fileCount, the
     * transaction is committed.
     */
    private void uploadFile()
    {
        String path = null;
        FileType fileKey = FileType.TYPE_OTHER;
        // videoList is not null here, because uploadTransaction only reaches this step, through
        // compressVideo, when there is at least one video.
        int videoCount = videoList.size();
        if(fileIndex < fileCount)
        {
            if(fileIndex < videoCount)
            {
                videoBean = videoList.get(fileIndex);
                fileKey = FileType.TYPE_VIDEO;
                path = videoBean.getVideoPath();
                uploadConfig = getUploadConfig(orgUploadPolicy, videoBean.getType());
                fileType = videoBean.getType();
                objectId = videoBean.getObjectId();
                if(objectId == null)
                {
                    objectId = UUID.randomUUID().toString();
                    videoBean.setObjectId(objectId);
                }
                // The loop body runs at most once, since every path in it breaks or returns, and
                // its checks read videoBean rather than index i.
                for(int i = fileIndex; i < videoCount; i++)
                {
                    if(videoBean.getState().intValue() != 2)
                    {
                        videoBean.setState(1);
                        VideoRepository.insertOrUpdate(videoBean);
                        break;//uploadFile
                    }
                    //原片转码
                    if("ORIGINAL".equals(videoBean.getType())&&
                            TransCodingType.SUCCESS.getStatus()!=videoBean.getTransCodingStatus())
                    {
                        // fileIndex is not advanced here, so after a successful transcode the next
                        // MS_UPLOAD_FILE returns to this video, finds SUCCESS and skips it.
                        sendMessage(MS.MS_CODEED, null);
                        return;
                    }
                    fileIndex++;
                    sendMessage(MS.MS_UPLOAD_FILE, null);
                    return;
                }
            }
            else if(photoList != null && photoList.size() > 0)
            {
                // Photo slot from the combined index: with 3 videos, fileIndex 4 selects photo 1.
                int photoIndex = fileIndex - videoCount;
                photoBean = photoList.get(photoIndex);
                for(int i = photoIndex; i < photoList.size(); i++)
                {
                    if(photoBean.getState().intValue() != 2)
                    {
                        fileKey = FileType.TYPE_IMAGE;
                        path = photoBean.getPhotoPath();
                        // An empty photoPath, or one whose file is missing or empty, falls back to
                        // the original photo path.
                        if(TextUtils.isEmpty(path))
                        {
                            path = photoBean.getOriginalPhotoPath();
                        }
                        else
                        {
                            uploadFile = new File(path);
                            if(!uploadFile.exists() || uploadFile.length() <= 0)
                            {
                                path = photoBean.getOriginalPhotoPath();
                            }
                        }
                        uploadConfig = orgUploadPolicy.getPhoto();
                        fileType = "PHOTO";
                        objectId = photoBean.getObjectId();
                        if(objectId == null)
                        {
                            objectId = UUID.randomUUID().toString();
                            photoBean.setObjectId(objectId);
                        }
                        photoBean.setState(1);
                        PhotoRepository.insertOrUpdate(photoBean);
                        break;//uploadFile
                    }
                    fileIndex++;
                    // Skipping a finished last photo leads straight to the commit, after the
                    // upload state is stored and broadcast.
                    if(fileIndex == fileCount)
                    {
                        transactionBean.setUploadState(UploadState.STATUS_UPLOAD_VIDEO.getStatus());
                        TransactionRepository.insertOrUpdate(transactionBean);
                        updateTransactionState();
                        sendMessage(MS.MS_COMMIT_TRANSACTION, null);
                        return;
                    }
                    sendMessage(MS.MS_UPLOAD_FILE, null);
                    return;
                }
            }
            // path is still null when fileIndex points past the videos and there are no photos, or
            // when the chosen video has no path; in both cases the run ends through MS_ERROR.
            if(TextUtils.isEmpty(path))
            {
                sendMessage(MS.MS_ERROR, fileKey.getValue() + "文件路径无效！");
                return;
            }
            uploadFile = new File(path);
            if(!uploadFile.exists() || uploadFile.length() <= 0)
            {
                sendMessage(MS.MS_ERROR, fileKey.getValue() + "文件不存在！");
                return;
            }

            blockIndex = 0;
            // Rounded-up division: a 1,048,577-byte file gives 1,048,576 / 524,288 + 1 = 3 blocks,
            // while exactly 1,048,576 bytes gives 1 + 1 = 2. Empty files were turned away just
            // above, so the count is at least 1.
            blockCount = (uploadFile.length() - 1) / BLOCK_SIZE + 1;//块大小为BLOCK_SIZE
            transactionBean.setUploadState(UploadState.STATUS_UPLOAD_VIDEO.getStatus());
            TransactionRepository.insertOrUpdate(transactionBean);
            updateProgress();
            sendMessage(MS.MS_PRO_FILE, null);
        }
        else
        {
            // Reached once fileIndex has passed every video and photo.
            sendMessage(MS.MS_COMMIT_TRANSACTION, null);
        }
    }

    /**
     * Handle of the latest profile or block request; getProFile's callbacks use it to stop the
     * request and to read cookies.
     */
    HttpUtil httpUtil;

    /**
     * Sends the next missing block of uploadFile. The profile decides which blocks are skipped. A
     * profile whose length differs from blockCount, including the empty one set after a 404, is
     * replaced by all '0's, so every block is sent. Each block is cut into its own file and sent
     * to {ip}/rbu/{objectId}/block/{blockIndex}. The success callback then stores either the next
     * block or, after the last one, the completion check.
     */
    private void uploadBlock()
    {
        if(proFileStr == null || blockCount != proFileStr.length())
        {
            StringBuilder stringBuilder = new StringBuilder();
            for(int i = 0; i < blockCount; i++)
            {
                stringBuilder.append('0');
            }
            proFileStr = stringBuilder.toString();
        }
        // Each skipped block adds a full BLOCK_SIZE to the uploaded size. With 3 blocks and
        // profile "110", blocks 0 and 1 are skipped and block 2 is sent; with "111" the loop
        // reaches blockCount and goes to the completion check without sending anything.
        while (proFileStr.charAt((int) blockIndex) == '1')
        {
            blockIndex++;
            transactionBean.setUploadedSize(transactionBean.getUploadedSize() + BLOCK_SIZE);
            if(blockIndex == blockCount)
            {
                sendMessage(MS.MS_HEAD_COMPLETE_STATES, null);
                return;
            }
        }
        // A non-empty block file already on disk is sent as it is; otherwise the block is cut from
        // uploadFile.
        final File blockFile = getFileBlock(uploadFile, BLOCK_SIZE, blockIndex);
        if(blockFile == null || !blockFile.exists())
        {
            sendMessage(MS.MS_ERROR, "文件不存在！！");
            return;
        }
        String url = uploadConfig.getIpAddr();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }

        transactionBean.setUploadState(UploadState.STATUS_UPLOAD_VIDEO.getStatus());
        updateProgress();
        /**
         *http://ip:port/rbu/fileId/block/blockIndex
         */
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        url += "rbu/" + objectId + "/block/" + blockIndex;
        // Each block request repeats in its headers the storage credentials, the bucket for
        // fileType, the total block count and the user's tenant id.
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("x-ycore-s3-acc", uploadConfig.getAccKey());
        headerMap.put("x-ycore-s3-secret", uploadConfig.getSecret());
        headerMap.put("x-ycore-s3-bucket", bucketMap.get(fileType));
        headerMap.put("X-Ycore-Blocks", blockCount + "");
        headerMap.put("x-amz-meta-tenantId", userBean.getTenantId());
        httpUtil = HttpUtil.AsyncUploadFile(url, blockFile.getAbsolutePath(), headerMap, new HttpCallBack<String>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception e)
            {
                sendMessage(MS.MS_ERROR, "上传失败！" + e.getMessage());
            }

            @Override
            public void onSuccess(String data, HttpUtil.HttpResponseData response)
            {
                // Only a 200 deletes the local block copy. blockIndex advances on any success
                // callback, whatever the code, and the completion check after the last block is
                // what can still fail the file.
                if(response.code == 200)
                {
                    FileUtils.deleteFile(blockFile);

                }
                blockIndex++;
                if(blockIndex == blockCount)
                {
                    sendMessage(MS.MS_HEAD_COMPLETE_STATES, null);
                }
                else
                {
                    sendMessage(MS.MS_UPLOAD_BLOCK, null);
                }
            }

            @Override
            public void onComplete()
            {
            }
        }).setOnProgressListener(new HttpUtil.OnProgressListener()
        {
            @Override
            public void onProgress(float progress, long uploadedSize, long countSize)
            {
                // Progress is finished files, plus the full blocks before this one, plus the bytes
                // sent of this block. For example, blockIndex 3 with 100,000 bytes sent gives 3 ×
                // 524,288 + 100,000 = 1,672,864 on top of finishedFileCountSize.
                // A stop clears the transaction while the block is still being sent.
                if(transactionBean == null)
                {
                    return;
                }
                transactionBean.setUploadedSize(finishedFileCountSize + blockIndex * BLOCK_SIZE + uploadedSize);
                updateProgress();
            }
        }).setCookies(cookies);
    }

    /**
     * After the last block, a HEAD request on the profile must return X-Ycore-Blocks-Complete with
     * "yes" as its first value before the merge. A missing, empty or other value, or a request
     * error, ends the run through MS_ERROR. The header is looked up in the response map with
     * exactly this spelling.
     */
    private void headCompleteStatus()
    {
        String url = uploadConfig.getIpAddr();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        url += "rbu/" + objectId + "/profile";
        HttpUtil.AsyncRequest(url, null, null, cookies, "HEAD", new HttpCallBack<String>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception e)
            {
                sendMessage(MS.MS_ERROR, "文件上传失败！\n" + e.getMessage());
            }

            @Override
            public void onSuccess(String data, HttpUtil.HttpResponseData response)
            {
                if(response == null || response.headers == null)
                {
                    sendMessage(MS.MS_ERROR, "获取上传状态失败！");
                    return;
                }
                Map<String, List<String>> headers = response.headers;
                if(!headers.containsKey("X-Ycore-Blocks-Complete"))
                {
                    sendMessage(MS.MS_ERROR, "获取上传状态失败！");
                    return;
                }
                List<String> tempList = headers.get("X-Ycore-Blocks-Complete");
                if(tempList == null || tempList.size() == 0)
                {
                    sendMessage(MS.MS_ERROR, "获取上传状态失败！");
                    return;
                }
                String result = tempList.get(0);
                if(TextUtils.isEmpty(result))
                {
                    sendMessage(MS.MS_ERROR, "获取上传状态失败！");
                }
                else if(result.equals("yes"))
                {
                    sendMessage(MS.MS_MERGE_FILE, null);
                }
                else
                {
                    sendMessage(MS.MS_ERROR, "文件上传失败！");
                }
            }

            @Override
            public void onComplete()
            {
            }
        });
    }


    /**
     * The only hand-off between steps: one shared slot holding a step and its payload. Each call
     * replaces both, so the last write before the loop's next read decides what runs. Callbacks,
     * the stop listener and the loop thread all write here; a pending MS_STOP is replaced only by
     * the next intent's MS_START, so a step stored after a stop does not undo it.
     */
    synchronized void sendMessage(MS ms, Object obj)
    {
        if(message.ms == MS.MS_STOP && ms != MS.MS_START)
        {
            return;
        }
        message.ms = ms;
        message.obj = obj;
    }

    /**
     * Rebuilds sizes from the files on disk. countSize sums all existing video and photo files;
     * the finished part counts only those at state 2. Missing files add nothing.
     * finishedFileCountSize becomes the base that block progress is added to. Photos are measured
     * by photoPath, or by the original path when a photo has no photoPath.
     */
    private void recoverUploadProgress()
    {
        long countSize = 0;
        long finishedSize = 0;
        if(videoList != null)
        {
            for (VideoBean video : videoList)
            {
                File videoFile = new File(video.getVideoPath());
                if(videoFile.exists())
                {
                    long curSize = videoFile.length();
                    countSize += curSize;
                    if(video.getState().intValue() == 2)
                    {
                        finishedSize += curSize;
                    }
                }
            }
        }
        if(photoList != null)
        {
            for (PhotoBean photo : photoList)
            {
                File photoFile = new File(TextUtils.isEmpty(photo.getPhotoPath()) ? photo.getOriginalPhotoPath() : photo.getPhotoPath());
                if(photoFile.exists())
                {
                    long curSize = photoFile.length();
                    countSize += curSize;
                    if(photo.getState().intValue() == 2)
                    {
                        finishedSize += curSize;
                    }
                }
            }
        }
        finishedFileCountSize = finishedSize;
        transactionBean.setCountSize(countSize);
        transactionBean.setUploadedSize(finishedSize);
    }

    /**
     * Builds the string whose MD5 is sent as the key to merge and transcode. It holds the
     * transaction id, title, product id and the user's org id, plus one entry per attribute,
     * sorted by name and joined as name=value with '&'; id=T1 and title=A give "id=T1&title=A".
     * Returns null when login or configuration data is missing or a required DATE attribute cannot
     * be parsed.
     */
    public String createKey(TransactionBean transactionBean)
    {
        HashMap<String, String> hashMap = new HashMap<>();
        YHSLApplication app = YHSLApplication.getInstance();
        UserBean user = app.userBean;
        String tenantId = app.mBasicConfigBean.tenantId;
        OrgUploadPolicyBean uploadPolicy = app.mBasicConfigBean.org.orgUploadPolicy;
        if(user == null || tenantId == null || uploadPolicy == null)
        {
            return null;
        }
        hashMap.put("id", transactionBean.getTransactionId());
        hashMap.put("title", transactionBean.getThem());
        hashMap.put("productID", transactionBean.getProductId());
        hashMap.put("branchOrgID", user.getOrgId());
        List<TransactionAttributeBean> list = TransactionAttributeRepository.getByTransactionId(transactionBean.getId());
        if(list != null)
        {
            // A later entry with the same name replaces an earlier one, so an attribute named id
            // or title overrides the base field.
            for (TransactionAttributeBean p : list)
            {
                // DATE values are normalized to yyyy-MM-dd; an unparseable or unset optional date
                // is left out of the key.
                if("DATE".equalsIgnoreCase(p.getType()))
                {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try
                    {
                        p.setValue(simpleDateFormat.format(simpleDateFormat.parse(p.getValue())));
                    }
                    catch(ParseException | NullPointerException e)
                    {
                        // A null value makes parse throw NullPointerException and an unparseable
                        // one throws ParseException. Either way an optional date is left out, and
                        // a required one makes the whole key null.
                        if(p.getRequired())
                        {
                            return null;
                        }
                        else
                        {
                            continue;
                        }
                    }
                }
                // OCR attributes add their stored key/value pairs in place of their own entry.
                if(p.getType().equals("OCR"))
                {
                    List<OcrAttributeBean> ocrAttributeBeanList = OcrAttrRepository.getByTransactionIdAndTSAId(transactionBean.getId(), p.getId());
                    if(ocrAttributeBeanList != null && ocrAttributeBeanList.size() > 0)
                    {
                        for (OcrAttributeBean oa : ocrAttributeBeanList)
                        {
                            hashMap.put(oa.getKey(), oa.getValue());
                        }
                    }
                }
                else
                {
                    hashMap.put(p.getKey(), p.getValue());
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        Set<String> keys = hashMap.keySet();
        // The TreeSet orders the names in natural String order, so the result does not depend on
        // HashMap iteration order; a null value is appended as the text null.
        Set<String> treeSet = new TreeSet<>(new ArrayList<String>());
        for (String key : keys)
        {
            treeSet.add(key);
        }
        // The four base entries are always in the map, so the string is never empty and the
        // trailing '&' removed below always exists.
        for (Object str : treeSet)
        {
            stringBuilder.append(str).append('=').append(hashMap.get(str)).append('&');
        }
        /*移除最后一个&字符*/
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }


    /**
     * Builds the commit body from the database. It holds the base fields, the attributes as
     * businessMeta with isEncrypt added, and one record per video and photo carrying its storage
     * location, objectId as record id, and media type. It rereads the lists, so compressed copies
     * stored by CompressVideoSubscriber are included. Returns null when login or configuration
     * data is missing or a required non-empty DATE cannot be parsed.
     */
    public static com.elvibex.vcs.model.transaction.TransactionBean createTransaction(TransactionBean transactionBean)
    {
        YHSLApplication app = YHSLApplication.getInstance();
        UserBean user = app.userBean;
        BasicConfigBean basicConfigBean = app.mBasicConfigBean;
        String tenantId = basicConfigBean.tenantId;
        OrgUploadPolicyBean uploadPolicy = app.mBasicConfigBean.org.orgUploadPolicy;
        if(user == null || tenantId == null || uploadPolicy == null)
        {
            return null;
        }
        com.elvibex.vcs.model.transaction.TransactionBean transaction = new com.elvibex.vcs.model.transaction.TransactionBean();
        transaction.setId(transactionBean.getTransactionId());
        transaction.setBranchOrgID(user.getOrgId());
        transaction.setProductID(transactionBean.getProductId());
        transaction.setTitle(transactionBean.getThem());
        transaction.setUploader(user.getName());
        transaction.setVersion(transactionBean.getVersion());
        List<TransactionAttributeBean> transactionAttributeBeanList = TransactionAttributeRepository.getByTransactionId(transactionBean.getId());
        if(transactionAttributeBeanList != null)
        {
            HashMap<String, String> hashMap = new HashMap<>();
            for (TransactionAttributeBean p : transactionAttributeBeanList)
            {
                // Unlike createKey, a null or empty date passes through unchanged instead of being
                // dropped.
                if("DATE".equalsIgnoreCase(p.getType()))
                {
                    if(p.getValue() != null && p.getValue().length() > 0)
                    {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try
                        {
                            p.setValue(simpleDateFormat.format(simpleDateFormat.parse(p.getValue())));
                        }
                        catch(ParseException e)
                        {
                            if(p.getRequired())
                            {
                                return null;
                            }
                            else
                            {
                                continue;
                            }
                        }
                    }
                }
                if(p.getType().equals("OCR"))
                {
                    List<OcrAttributeBean> ocrAttributeBeanList = OcrAttrRepository.getByTransactionIdAndTSAId(transactionBean.getId(), p.getId());
                    if(ocrAttributeBeanList != null && ocrAttributeBeanList.size() > 0)
                    {
                        for (OcrAttributeBean oa : ocrAttributeBeanList)
                        {
                            hashMap.put(oa.getKey(), oa.getValue());
                        }
                    }
                }
                else
                {
                    hashMap.put(p.getKey(), p.getValue());
                }
            }
            // businessMeta, together with this isEncrypt entry, is set only when the attribute
            // list is not null.
            hashMap.put("isEncrypt", String.valueOf(basicConfigBean.encrypt));
            transaction.setBusinessMeta(hashMap);
        }
        List<RecordBean> recordList = new ArrayList<>();
        List<VideoBean> videoList = VideoRepository.getByTransactionId(transactionBean.getId());
        List<PhotoBean> photoList = PhotoRepository.getByTransactionId(transactionBean.getId());
        if(videoList != null)
        {
            for (VideoBean v : videoList)
            {
                List<Object> locations = new ArrayList<>();
                // The location comes from the policy entry for the video's type, the same entry
                // uploadFile used to send it.
                OriginalBean originalBean = getUploadConfig(uploadPolicy, v.getType());
                LocationBean location;
                location = new LocationBean();
                location.setUrl(originalBean.getIpAddr());
                location.setAcckey(originalBean.getAccKey());
                location.setId(originalBean.getId());
                location.setName(originalBean.getName());
                location.setSecretKey(originalBean.getSecret());
                locations.add(location);
                RecordBean recordBean = new RecordBean();
                String path = v.getVideoPath();
                // The media type is the text after the last dot, so "clip.mp4" gives "mp4"; a path
                // without a dot gives the whole path, because lastIndexOf returns -1.
                recordBean.setMediaType(path.substring(path.lastIndexOf(".") + 1, path.length()));
                recordBean.setRecordID(v.getObjectId());
                recordBean.setRecordName(v.getDesc());
                recordBean.setType(v.getType());
                recordBean.setLocationList(locations);
                recordList.add(recordBean);
            }
        }
        if(photoList != null)
        {
            for (int i = 0; i < photoList.size(); i++)
            {
                PhotoBean photoBean = photoList.get(i);
                String path = photoBean.getPhotoPath();
                OriginalBean originalBean = uploadPolicy.getPhoto();
                List<Object> locations = new ArrayList<>();
                LocationBean location = new LocationBean();
                location.setUrl(originalBean.getIpAddr());
                location.setAcckey(originalBean.getAccKey());
                location.setName(originalBean.getName());
                location.setId(originalBean.getId());
                location.setSecretKey(originalBean.getSecret());
                locations.add(location);
                RecordBean recordBean = new RecordBean();
                recordBean.setLocationList(locations);
                recordBean.setMediaType(path.substring(path.lastIndexOf(".") + 1, path.length()));
                recordBean.setRecordID(photoBean.getObjectId());
                // Photos are named by position, counting from 1.
                recordBean.setRecordName("图片" + (i + 1));
                recordBean.setType("PHOTO");
                recordList.add(recordBean);
            }
        }
        transaction.setRecords(recordList);
        return transaction;
    }

    /**
     * Sends the commit to the policy's transaction URL through Retrofit on a new thread and
     * handles the answer on the Android main thread, while the loop keeps waiting in MS_WAIT. A
     * null model, a missing URL, a request error or an unsuccessful result queues MS_ERROR.
     */
    private void commitTransaction(com.elvibex.vcs.model.transaction.TransactionBean transaction)
    {
        if(transaction == null)
        {
            sendMessage(MS.MS_ERROR, "创建业务单失败");
            return;
        }
        String url = orgUploadPolicy.getTransaction();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        RetrofitManage retrofitManage = RetrofitManage.getInstance();
        Observable<HttpRequestResultBean> observable = retrofitManage.create(url, ApiService.class)
                .commitTransaction(tenantId, transaction.getId(), token, tenantId, transaction);
        observable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Subscriber<HttpRequestResultBean>()
                {
                    @Override
                    public void onStart()
                    {
                    }

                    @Override
                    public void onCompleted()
                    {
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        sendMessage(MS.MS_ERROR, "提交失败！\n" + e.getMessage());
                    }

                    @Override
                    public void onNext(HttpRequestResultBean requestResultBean)
                    {
                        // A stop while the request was in flight has cleared the transaction.
                        if(transactionBean == null)
                        {
                            return;
                        }
                        // State 2 is stored before the stop, so a later intent for this
                        // transaction returns at once in onHandleIntent. Setting the uploaded size
                        // to the total makes the final broadcast show the full size. Cached files
                        // are removed only after the server has accepted the commit.
                        if(requestResultBean.isSuccess())
                        {
                            showTextMSG("提交业务单成功！");
                            transactionBean.setUploadedSize(transactionBean.getCountSize());
                            transactionBean.setState(2);
                            transactionBean.setUploadState(UploadState.STATUS_UPLOAD_SUCCESS.getStatus());
                            VideoUtils.clearCachedFiles(transactionBean.getId(), DeleteType.DELETE_VIDEO_AND_PHOTO);
                            updateTransactionState();
                            TransactionRepository.insertOrUpdate(transactionBean);
                            sendMessage(MS.MS_STOP, null);
                            compressIndex = 0;
                        }
                        else
                        {
                            sendMessage(MS.MS_ERROR, "上传失败：" + requestResultBean.getMessage());
                        }
                    }
                });
    }

    /**
     * Returns the lower-case hex MD5 of the string's bytes in the platform default charset, 32
     * characters long; null gives an empty string. Each byte becomes two digits, with a leading 0
     * added when its high four bits are zero, so 0x0a becomes "0a".
     */
    public static String getMd5(String string)
    {
        String key;
        if(string == null)
        {
            key = "";
        }
        else
        {
            MessageDigest digester = null;
            try
            {
                digester = MessageDigest.getInstance("MD5");
            }
            catch(NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }
            byte[] md5 = digester.digest(string.getBytes());
            StringBuilder hexValue = new StringBuilder(40);
            for (byte x : md5)
            {
                if((x & 0xff) >> 4 == 0)
                {
                    hexValue.append("0").append(Integer.toHexString(x & 0xff));
                }
                else
                {
                    hexValue.append(Integer.toHexString(x & 0xff));
                }
            }
            key = hexValue.toString();
        }
        return key;
    }

    /**
     * Asks the server to join the uploaded blocks with PUT {ip}/rbu/{objectId}/blocks. When
     * encryption is on, ?key= and the MD5 of createKey are appended, and the transaction id goes
     * in the headers. On success the current file is stored as state 2, its size is added to
     * finishedFileCountSize and fileIndex advances. An ORIGINAL then goes to transcoding, and any
     * other file to the next upload.
     */
    private void mergeFile()
    {
        String url = uploadConfig.getIpAddr();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        // The key is built before the request, so a transaction with a missing required attribute
        // stops the run before any merge is requested.
        String key = createKey(transactionBean);
        if(key == null)
        {
            sendMessage(MS.MS_ERROR, "业务单数据错误");
            return;
        }
        key = getMd5(key);
        url += "rbu/" + objectId + "/blocks";
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("x-ycore-s3-acc", uploadConfig.getAccKey());
        headerMap.put("x-ycore-s3-secret", uploadConfig.getSecret());
        headerMap.put("x-ycore-s3-bucket", bucketMap.get(fileType));
        headerMap.put("x-amz-meta-tenantId", userBean.getTenantId());
        headerMap.put("x-amz-meta-transactionId", transactionBean.getTransactionId());

        HashMap<String, Object> paramsMap = new HashMap<>();
        url += getKeyQuery(key);
        HttpUtil.AsyncRequest(url, headerMap, paramsMap, cookies, "PUT", new HttpCallBack<HttpDefaultResult>()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onError(int errorCode, String errorMsg, Exception e)
            {
                sendMessage(MS.MS_ERROR, "请求合并文件失败！\n" + e.getMessage());
            }

            @Override
            public void onSuccess(HttpDefaultResult data, HttpUtil.HttpResponseData response)
            {
                if(data.success)
                {
                    //上传成功
                    int vcount;
                    if(videoList == null)
                    {
                        vcount = 0;
                    }
                    else
                    {
                        vcount = videoList.size();
                    }
                    // fileIndex still points at the merged file here; it advances only after the
                    // file has been marked.
                    if(fileIndex < vcount)
                    {
                        videoList.get(fileIndex).setState(2);
                        VideoRepository.insertOrUpdate(videoList.get(fileIndex));
                    }
                    else
                    {
                        if(photoList != null && (fileIndex - vcount < photoList.size()))
                        {
                            photoList.get(fileIndex - vcount).setState(2);
                            PhotoRepository.insertOrUpdate(photoList.get(fileIndex - vcount));
                        }
                    }
                    finishedFileCountSize += uploadFile.length();
                    fileIndex++;
                    // MS_CODEED runs with fileIndex already past this ORIGINAL; a successful
                    // transcode then stores MS_UPLOAD_FILE, which takes up the next file.
                    if("ORIGINAL".equals(fileType))
                    {
                        //上传原片
                        sendMessage(MS.MS_CODEED, null);
                    }else
                    {
                        sendMessage(MS.MS_UPLOAD_FILE, null);
                    }

                }
                else
                {
                    sendMessage(MS.MS_ERROR, "请求合并文件失败！");
                }
            }

            @Override
            public void onComplete()
            {

            }
        });
    }

    /**
     * Asks the server to transcode the uploaded ORIGINAL, named by the ORIGINAL bucket and
     * objectId, with getFops as the operation; the MD5 key is added as a parameter only when
     * encryption is on. The answer, handled on the main thread, is recorded on videoBean through
     * updateTransCodingResult. Success continues with MS_UPLOAD_FILE, while failure or an error
     * ends the run.
     */
    private void videoTransCoding()
    {
        String url = uploadConfig.getIpAddr();
        if(url == null)
        {
            sendMessage(MS.MS_ERROR, "配置信息错误（无效的URL）！");
            return;
        }
        if(!url.endsWith("/"))
        {
            url += '/';
        }
        String key = createKey(transactionBean);
        if(key == null)
        {
            sendMessage(MS.MS_ERROR, "业务单数据错误");
            return;
        }
        key = getMd5(key);
        YHSLApplication app = YHSLApplication.getInstance();
        BasicConfigBean basicConfigBean = app.mBasicConfigBean;
        if(basicConfigBean == null)
        {
            sendMessage(MS.MS_ERROR, app.getString(R.string.tip_user_invalid));
            return;
        }

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("fops", getFops());
        if(basicConfigBean.isEncrypt())
        {
            paramsMap.put("key", key);
        }
        // startTime only feeds the elapsed time printed when the answer arrives.
        long startTime = System.currentTimeMillis();
        transactionBean.setUploadState(UploadState.STATUS_UPLOAD_VIDEO.getStatus());
        updateProgress();

        RetrofitManage retrofitManage = RetrofitManage.getInstance();
        retrofitManage.create(url, ApiService.class)
                .videoTransCoding(bucketMap.get("ORIGINAL"), objectId, paramsMap, uploadConfig.getAccKey(), uploadConfig
                        .getSecret())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HttpRequestResultBean>()
                {
                    @Override
                    public void onStart()
                    {
                    }

                    @Override
                    public void onCompleted()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        updateTransCodingResult(TransCodingType.FAILED);
                    }

                    @Override
                    public void onNext(HttpRequestResultBean httpRequestResultBean)
                    {
                        long endTime = System.currentTimeMillis();
                        System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>转码下一步:" + httpRequestResultBean + ">>>>>>>>>>>>>>>>>>,time:" + (endTime -
                                startTime));
                        if(httpRequestResultBean == null)
                        {
                            updateTransCodingResult(TransCodingType.FAILED);
                            return;
                        }
                        if(httpRequestResultBean.isSuccess())
                        {
                            updateTransCodingResult(TransCodingType.SUCCESS);
                            sendMessage(MS.MS_UPLOAD_FILE, null);
                        }
                        else
                        {
                            updateTransCodingResult(TransCodingType.FAILED);
                        }
                    }
                });
    }

    /**
     * Operation string: mp4 format with the video stream copied, saved to the ORIGINAL bucket
     * under the same objectId the file was uploaded with.
     */
    private String getFops()
    {
        return "format/mp4/vcodec/copy/saveBucket/" + bucketMap.get("ORIGINAL") + "/saveKey/" + objectId;
    }

    /**
     * Stores the status on videoBean, the video last chosen by uploadFile. Only FAILED stores a
     * step (MS_ERROR), so after SUCCESS the caller stores the next one.
     */
    private void updateTransCodingResult(TransCodingType codingType)
    {
        if(videoBean != null)
        {
            videoBean.setTransCodingStatus(codingType.getStatus());
            VideoRepository.insertOrUpdate(videoBean);
        }
        switch (codingType)
        {
            case FAILED:
                sendMessage(MS.MS_ERROR, "原片转码失败！");
                break;
        }
    }

    /**
     * Returns "?key=" plus the key when encryption is on and an empty string otherwise. Missing
     * configuration shows a notice and also returns an empty string, so the merge then goes ahead
     * without a key.
     */
    private String getKeyQuery(String key)
    {
        YHSLApplication app = YHSLApplication.getInstance();
        BasicConfigBean basicConfigBean = app.mBasicConfigBean;
        if(basicConfigBean == null)
        {
            showTextMSG(app.getString(R.string.tip_user_invalid));
            return "";
        }
        else
        {
            if(basicConfigBean.isEncrypt())
            {
                return ("?key=" + key);
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * Broadcasts the id, state, upload state and both sizes, together with serviceListener so that
     * a receiver can ask the loop to stop. It does nothing once MS_STOP has cleared the
     * transaction.
     */
    final void updateTransactionState()
    {
        if(transactionBean != null)
        {
            BusEventUploadState busEventUploadStatus = new BusEventUploadState(transactionBean.getId(),
                    transactionBean.getState(),
                    transactionBean.getUploadState(),
                    transactionBean.getCountSize(), transactionBean.getUploadedSize(), serviceListener);
            EventBus.getDefault().post(busEventUploadStatus);
        }
    }

    /**
     * A stop request from outside only stores MS_STOP; the loop acts on it at its next pass, and
     * sendMessage keeps later callback steps from replacing it.
     */
    private ServiceListener serviceListener = new ServiceListener()
    {
        @Override
        public void onStopListener()
        {
            sendMessage(MS.MS_STOP, null);
        }
    };

    /**
     * Returns the block file that VideoUtils.makeBlockFile names for the file's name and index. A
     * non-empty file already there is returned as it is; otherwise up to fileBlockSize bytes are
     * read from offset blockIndex × fileBlockSize and written into it. For a 1,100,000-byte file,
     * block 2 starts at 1,048,576 and holds 51,424 bytes. Returns null when the source is missing
     * or reading fails.
     */
    private File getFileBlock(File file, long fileBlockSize, long blockIndex)
    {
        if(!file.exists())
        {
            return null;
        }
        String blockFilePath = VideoUtils.makeBlockFile(file.getName(), blockIndex);
        File blockFile = new File(blockFilePath);
        if(!blockFile.exists() || blockFile.length() <= 0)
        {
            try
            {
                blockFile.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            return blockFile;
        }
        if(blockFile.exists())
        {
            RandomAccessFile rf = null;
            FileOutputStream output = null;
            try
            {
                output = new FileOutputStream(blockFile);
                try
                {
                    // 随机读文件
                    rf = new RandomAccessFile(file, "rw");
                    // 移动文件指针位置
                    rf.seek(blockIndex * fileBlockSize);
                    // The buffer is a full block even for a short last block; only the j bytes
                    // actually read are written.
                    byte b[] = new byte[(int) fileBlockSize];
                    int j = rf.read(b);// 读取数据
                    output.write(b, 0, j);
                }
                catch(FileNotFoundException e)
                {
                    blockFile = null;
                }
                catch(IOException e)
                {
                    blockFile = null;
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if(rf != null)
                        {
                            rf.close();
                        }
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
                blockFile = null;
            }
            finally
            {
                try
                {
                    if(output != null)
                    {
                        output.close();
                    }
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return blockFile;
    }


    /**
     * Maps a file type to its policy entry; returns null for a null policy or an unknown type, and
     * a null type with a non-null policy throws NullPointerException.
     */
    private static OriginalBean getUploadConfig(OrgUploadPolicyBean uploadPolicy, String type)
    {
        OriginalBean originalBean;
        if(uploadPolicy == null)
        {
            originalBean = null;
        }
        else if(type.equals("ORIGINAL"))
        {
            originalBean = uploadPolicy.getOriginal();
        }
        else if(type.equals("EDITED"))
        {
            originalBean = uploadPolicy.getEdited();
        }
        else if(type.equals("ORIGINAL_COMPRESS"))
        {
            originalBean = uploadPolicy.getOriginal_compress();
        }
        else if(type.equals("EDITED_COMPRESS"))
        {
            originalBean = uploadPolicy.getEdited_compress();
        }
        else if(type.equals("PHOTO"))
        {
            originalBean = uploadPolicy.getPhoto();
        }
        else
        {
            originalBean = null;
        }
        return originalBean;
    }

    /**
     * Steps dispatched by run; every constant except MS_WAIT and MS_STOP leads to one method call.
     */
    enum MS
    {
        MS_START, MS_STOP, MS_ERROR, MS_UPLOAD_TRANSACTION, MS_COMMIT_TRANSACTION, MS_COMPRESS_VIDEO, MS_UPLOAD_FILE, MS_UPLOAD_BLOCK, MS_PRO_FILE,
        MS_HEAD_COMPLETE_STATES, MS_MERGE_FILE, MS_WAIT,MS_CODEED
    }
}
