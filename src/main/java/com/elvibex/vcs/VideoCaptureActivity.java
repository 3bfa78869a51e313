/*
 * Runs a full-screen video capture screen: it reads the product id, save path, original-video flag
 * and chosen subtitle ids from the launching intent, builds a capture configuration and an output
 * file, and wires a VideoRecorder to the VideoCaptureView's surface. The view reports user actions
 * through the OnVideoRecordListener callbacks, the recorder reports its state through the
 * VideoRecorderInterface callbacks, and both paths drive the view's state. An active recording is
 * stopped when a call goes off-hook, when the home watcher fires, when the back key is confirmed,
 * or when free storage falls below 50 MB. A finished video is posted as a VideoBean on the
 * EventBus, while the give-up, back and error paths set an activity result and finish.
 */
package com.elvibex.vcs;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.jmolsmobile.landscapevideocapture.CLog;
import com.jmolsmobile.landscapevideocapture.VideoFile;
import com.jmolsmobile.landscapevideocapture.camera.CameraWrapper;
import com.jmolsmobile.landscapevideocapture.camera.NativeCamera;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;
import com.jmolsmobile.landscapevideocapture.recorder.AlreadyUsedException;
import com.jmolsmobile.landscapevideocapture.recorder.VideoRecorder;
import com.jmolsmobile.landscapevideocapture.recorder.VideoRecorderInterface;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.event.BusEventVideo;
import com.elvibex.vcs.listener.HomeWatcherReceiver;
import com.elvibex.vcs.listener.OnVideoRecordListener;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.elvibex.vcs.model.basicConfig.ProductBean;
import com.elvibex.vcs.model.basicConfig.Subtitle;
import com.elvibex.vcs.utils.FileUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.widget.VideoCaptureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/****************************
 * 作用：录制视频的全屏activity实现
 *****************************/
@SuppressWarnings("deprecation")
public class VideoCaptureActivity extends AppCompatActivity implements OnVideoRecordListener, VideoRecorderInterface {
    /**
     * ACache key under which the call listener stores "true" when a call arrives after a recording
     * has finished; generateVideoRecorded reads and removes it, so only the next creation sees it.
     */
    private static final String SAVED_KEY_IS_VIDEO_RECORDED = "is_video_saved_recorded";

    /**
     * Result code set by finishError, with the message under EXTRA_ERROR_MESSAGE in the result
     * intent.
     */
    public static final int RESULT_ERROR = 1;
    /**
     * Intent extra keys read by generateCaptureConfiguration and getExtraData.
     */
    public static final String EXTRA_CAPTURE_CONFIG = "extra_capture_config";
    public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
    public static final String EXTRA_HAS_ORIGINAL_VIDEO = "extra_has_original_video";
    public static final String EXTRA_VIDEO_FILE_PATH = "extra_video_file_path";
    public static final String EXTRA_HAS_TIP_IDS = "extra_has_tip_ids";
    public static final String EXTRA_PRODUCT_ID = "product_id";

    /**
     * Bundle keys written by onSaveInstanceState and read back by generateOutputFile and
     * generateVideoTime.
     */
    protected static final String SAVED_KEY_VIDEO_FILE_PATH = "video_file_path";
    protected static final String SAVED_KEY_VIDEO_TIME = "videoTimeMillis";

    private boolean mVideoRecorded = false;
    /**
     * Elapsed recording time as last pushed through setTimeMillis; it is restored from the bundle
     * on re-creation and is otherwise 0.
     */
    private long timeMillis;
    /**
     * Flipped by SwapCamera; initView always resets it to false, the back camera.
     */
    private boolean useFrontFacingCamera;

    private VideoFile mVideoFile = null;
    private CaptureConfiguration mCaptureConfiguration;
    private VideoCaptureView mVideoCaptureView;
    private VideoRecorder mVideoRecorder;
    private Resources mResources;

    private Context mContext;
    private String savePath;

    private String productId;
    private boolean hasOriginalVideo;
    private ArrayList<String> insuranceTypeChooseIds; //业务需求险种及里面的标题子集

    private HomeWatcherReceiver mHomeKeyReceiver = null;
    /**
     * Registered for call-state changes in onCreate and removed in onDestroy. Ringing only shows a
     * toast. Off-hook stops an active recording and, if a recording has already completed, stores
     * the ACache flag so the next creation shows the completed state.
     */
    private PhoneStateListener mPhoneStateListener =  new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                ToastUtils.textToast(getBaseContext(), R.string.video_record_call_phone_tip , Toast.LENGTH_LONG);
            } else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    mVideoRecorder.stopRecording(null);
                }
                if(mVideoRecorded){
                    ToastUtils.textToast(getBaseContext(), R.string.video_record_stop_tip);
                    // Stored as the string "true" because generateVideoRecorded compares the text
                    // and treats any other value as false.
                    ACache.get(getBaseContext()).put(SAVED_KEY_IS_VIDEO_RECORDED, "true");
                }
            }
        }
    };

    /**
     * 获取中转数据
     */
    protected void getExtraData(){
        // Without an intent, the fields keep their defaults of null and false, and getTipsList
        // then returns an empty list.
        if(getIntent() != null){
            productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
            hasOriginalVideo = getIntent().getBooleanExtra(EXTRA_HAS_ORIGINAL_VIDEO, false);
            savePath = getIntent().getStringExtra(EXTRA_VIDEO_FILE_PATH);
            insuranceTypeChooseIds = getIntent().getStringArrayListExtra(EXTRA_HAS_TIP_IDS);
        }
    }

    /**
     * Order matters: getExtraData must run before generateOutputFile, which uses savePath, and
     * before getTipsList, which uses productId and the chosen ids. The configuration and the file
     * must both exist before initView builds the recorder.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_capture);
        //获取来电服务
        TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        //获取中转参数
        getExtraData();
        mCaptureConfiguration = generateCaptureConfiguration();
        // On re-creation the path comes from the saved bundle; otherwise it comes from the
        // intent's save path.
        mVideoFile = generateOutputFile(savedInstanceState);
        timeMillis = generateVideoTime(savedInstanceState);
        mVideoCaptureView = (VideoCaptureView) findViewById(R.id.mVideoCaptureView);
        // If the layout has no capture view, no recorder is built and no receiver is registered;
        // later methods null-check mVideoRecorder and mHomeKeyReceiver for this case.
        if(mVideoCaptureView != null){
            mContext = this;
            mResources = getResources();
            List<String> tips = getTipsList();
            mVideoCaptureView.setTipList(tips);
            initView();
            //注册home监控广播
            registerHomeKeyReceiver();
            ExitApplication.getInstance().addActivity(this);
        }
    }

    /**
     * 获取提示列表
     * @return
     */
    private List<String> getTipsList(){
        // The result stays empty unless productId is non-empty and both the global config and the
        // chosen ids exist. A matching product only gates the loop; the subtitles come from the
        // config's own list. Example: chosen ids ["a","c"] with subtitle groups a:[x,y], b:[z],
        // c:[w] gives [x,y,w]. Each product whose id matches appends the groups again.
        List<String> tips = new ArrayList<>();
        if(!TextUtils.isEmpty(productId)) {
            //从险种对象中获取，传递过来的险种id，获取它对应Subtitle的标题集合
            BasicConfigBean basicConfigBean = YHSLApplication.getInstance().mBasicConfigBean;
            if (basicConfigBean != null && insuranceTypeChooseIds != null) {
                List<ProductBean> productList = basicConfigBean.getProductList();
                for (ProductBean productBean : productList) {
                    if (productBean.getId().equals(productId)) {//选择投保的险种型
                        List<Subtitle> tmpSubtitleList = basicConfigBean.getSubtitle();
                        if (tmpSubtitleList != null) {
                            for (int i = 0; i < tmpSubtitleList.size(); i++) {
                                if (insuranceTypeChooseIds.contains(tmpSubtitleList.get(i).getId())) {
                                    tips.addAll(tmpSubtitleList.get(i).getSubtitles());
                                }
                            }
                        }
                    }
                }
            }
        }
        return tips;
    }

    /**
     * 初始化
     */
    private void initView(){
        // The recorder gets the current display rotation, the view's surface, and this activity as
        // its VideoRecorderInterface callback.
        useFrontFacingCamera = false;
        mVideoRecorder = new VideoRecorder(this,
                mCaptureConfiguration,
                mVideoFile,
                new CameraWrapper(new NativeCamera(), getRotation()),
                mVideoCaptureView.getmSurfaceView(),
                useFrontFacingCamera,
                this);
        //界面事件监听
        mVideoCaptureView.setRecordingListener(this);
        mVideoCaptureView.hasOriginalVideo(hasOriginalVideo);
        // Reads and clears the ACache flag; true restores the completed-recording state in the
        // view instead of the stopped state.
        mVideoRecorded = generateVideoRecorded(getBaseContext());
        if(mVideoRecorded){
            mVideoCaptureView.onRecordCompleted();
        }else{
            mVideoCaptureView.onRecordStop();
        }

        mVideoCaptureView.showTimer(mCaptureConfiguration.getShowTimer());
    }

    /**
     * Returns the display's rotation constant, which is passed to the camera wrapper here and to
     * reopenCamera in SwapCamera.
     */
    private int getRotation() {
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * 注册系统广播监控和home广播监控
     */
    private void registerHomeKeyReceiver(){
        //注册广播监控
        mHomeKeyReceiver = new HomeWatcherReceiver();
        // The home press, home long press and screen-lock events all stop an active recording in
        // the same way.
        mHomeKeyReceiver.setListener(new HomeWatcherReceiver.OnHomeEventListener() {
            @Override
            public void onHomeClick() {
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    mVideoRecorder.stopRecording(null);
                }
            }

            @Override
            public void onHomeLongClick() {
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    mVideoRecorder.stopRecording(null);
                }
            }

            @Override
            public void onScreenLocked() {
                if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
                    mVideoRecorder.stopRecording(null);
                }
            }
        });
        // Only ACTION_CLOSE_SYSTEM_DIALOGS is registered; the system sends this broadcast when,
        // among other cases, the home key is pressed.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    /**
     * 解绑系统广播监控
     */
    private void unregisterHomeKeyReceiver(){
        // The null check covers the case where onCreate never registered the receiver because the
        // view was missing.
        if(mHomeKeyReceiver != null){
            unregisterReceiver(mHomeKeyReceiver);
        }
    }

    /**
     * Stopping through onRecordClicked toggles the recorder off before its resources are released.
     */
    protected void onDestroy() {
        // If still recording, stop it
        if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
            onRecordClicked();
        }
        // Release the recorder before unregistering the receiver and the call listener and
        // calling super.
        releaseAllResources();
        // Releasing the recorder comes before the receiver and the call listener are unregistered
        // and before super.onDestroy runs.
        unregisterHomeKeyReceiver();
        ((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Reports RESULT_CANCELED without deleting the output file or releasing the recorder first.
     */
    public void onBackPressed() {
        finishCancelled();
    }

    @Override
    public void onRecordClicked() {
            // toggleRecording starts the recording when it is idle and stops it when it is
            // running. After releaseAllResources it throws AlreadyUsedException, which is only
            // logged, so a tap after release does nothing.
            try {
                mVideoRecorder.toggleRecording();
            } catch (AlreadyUsedException e) {
                CLog.d("VideoCapture_Activity", "Cannot toggle recording after cleaning up all resources");
            }
    }

    @Override
    public void onGiveUpClicked(){
        if(null != mVideoRecorder){
            mVideoRecorder.giveUpRecord();
        }
        if (mVideoFile != null && !TextUtils.isEmpty(mVideoFile.getFullPath())) {
            File file = new File(mVideoFile.getFullPath());
            if(file.exists()){
                file.delete();
            }
        }
        releaseAllResources(); //突然中断,放弃录制,就应该释放VideoRecorde对象里面的MediaRecorder成员
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDoneClicked(String videoTags, String duration) {
        onRecodeCompleted(videoTags, duration);
    }

    @Override
    public void SwapCamera() {
        // The flag is flipped first, then the camera is reopened with the screen's pixel size and
        // the current rotation.
        useFrontFacingCamera = !useFrontFacingCamera;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mVideoRecorder.reopenCamera(useFrontFacingCamera, dm.widthPixels, dm.heightPixels, getRotation());
    }

    @Override
    public void onRecordingStarted() {
        mVideoCaptureView.onRecording();
    }

    @Override
    public void onRecordingStopped(String message) {
        // A null message means the recording stopped without a reason to show, so no toast
        // appears.
        if (message != null){
            ToastUtils.textToastOnce(mContext, message);
        }
        mVideoCaptureView.onRecordCompleted();
    }

    /**
     * Setting mVideoRecorded lets a later off-hook call store the ACache flag. Releasing here
     * means any further toggle throws AlreadyUsedException.
     */
    public void onRecordingSuccess() {

        mVideoRecorded = true;
        mVideoCaptureView.isRecoreded = true;
        releaseAllResources();
    }

    /**
     * finishError sets the error result and calls finish before the recorder is released.
     */
    public void onRecordingFailed(String message) {
        finishError(message);
        releaseAllResources();
    }

    private void onRecodeCompleted(String videoTags, String duration) {
        // The bean has state -1 and type "ORIGINAL", an object id derived from the file path, the
        // tags as both title and description, and the current time. It reaches subscribers on the
        // default EventBus, and the activity finishes without setting a result.
        VideoBean videoBean = new VideoBean();
        videoBean.setState(-1);
        videoBean.setVideoPath(mVideoFile.getFullPath());
        videoBean.setTitle(videoTags);
        videoBean.setObjectId(FileUtils.byFilePathToName(mVideoFile.getFullPath()));
        videoBean.setDesc(videoTags);
        videoBean.setDuration(duration);
        videoBean.setCreateTime(Calendar.getInstance().getTime());
        videoBean.setType("ORIGINAL");
        EventBus.getDefault().post(new BusEventVideo(videoBean));
        finish();
    }

    /**
     * 通知客户端页面，这个不录制,放弃录制
     *
     */
    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 出错时提示并返回错误结果
     *
     * @param message 错误信息
     */
    private void finishError(String message) {
        // mResources is set in onCreate only when the capture view exists.
        ToastUtils.textToastOnce(getApplicationContext(), String.format(mResources.getString(R.string.video_record_error), message));
        Intent result = new Intent();
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        setResult(RESULT_ERROR, result);
        finish();
    }


    /**
     * Shared by the give-up, success, failure, back-key and destroy paths; the null check covers a
     * recorder that was never built.
     */
    private void releaseAllResources() {
        if (mVideoRecorder != null) {
            mVideoRecorder.releaseAllResources();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The path and the time are saved only when an output file exists; generateOutputFile
        // reads the path back on re-creation.
        if (mVideoFile != null) {
            savedInstanceState.putString(SAVED_KEY_VIDEO_FILE_PATH, mVideoFile.getFullPath());
            savedInstanceState.putLong(SAVED_KEY_VIDEO_TIME, timeMillis);
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    protected CaptureConfiguration generateCaptureConfiguration() {
        // A missing configuration extra falls back to a default CaptureConfiguration.
        CaptureConfiguration returnConfiguration = getIntent().getParcelableExtra(EXTRA_CAPTURE_CONFIG);
        if (returnConfiguration == null) {
            // No configuration passed, fall back on default setting
            returnConfiguration = new CaptureConfiguration();
        }
        return returnConfiguration;
    }

    private boolean generateVideoRecorded(Context mContext){
        // The flag is removed right after it is read, so it applies to a single creation; an
        // absent value or any value other than "true" gives false.
        ACache mACache = ACache.get(mContext);
        String str = mACache.getAsString(SAVED_KEY_IS_VIDEO_RECORDED);
        mACache.remove(SAVED_KEY_IS_VIDEO_RECORDED);
        if(str == null ){
            return false;
        }else if(("true").equals(str)){
            return true;
        }else {
            return false;
        }
    }

    protected VideoFile generateOutputFile(Bundle savedInstanceState) {
        VideoFile returnFile;
        // A saved bundle takes precedence over the intent's save path.
        if (savedInstanceState != null) {
            returnFile = new VideoFile();
            returnFile.setFullPath(savedInstanceState.getString(SAVED_KEY_VIDEO_FILE_PATH));
        } else {
            returnFile = new VideoFile(savePath);
        }
        return returnFile;
    }

    protected long generateVideoTime(Bundle savedInstanceState){
        // A fresh start gives 0; a re-creation gives the saved time.
        return savedInstanceState != null ?  savedInstanceState.getLong(SAVED_KEY_VIDEO_TIME) : 0 ;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the child activity's result code and data through unchanged, then finishes.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //捕捉返回键的使用状况监听
        // While recording, under 5000 ms on the view's timer shows a too-short toast and keeps
        // recording; otherwise a dialog asks before stopping. Example: 3200 ms gives the toast,
        // and 7000 ms opens the dialog. When not recording, the recorder is released and the
        // activity finishes with no result set. Every key returns false.
        if(keyCode == KeyEvent.KEYCODE_BACK){
           if(mVideoRecorder != null && mVideoRecorder.isRecording()){
                if(mVideoCaptureView.timeMillis < 5000){
                    ToastUtils.textToast(mContext, R.string.video_record_tip_video_tool_short);
                }else{
                    new BaseDialog(mContext).setTitleText(R.string.tips_title).setMessage(R.string.business_tips_confirm_stop)
                        .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               mVideoRecorder.stopRecording(null);
                                dialog.dismiss();
                            }
                        }).show();
                }
            }else{ //结束该界面
                releaseAllResources();
                finish();
            }
        }
        return false;
    }

    @Override
    public void setTimeMillis(long timeMillis){
        // Called with the view's elapsed time, and each call also checks the free storage.
        this.timeMillis = timeMillis;
        //验证录像剩余空间
        if(VideoUtils.getSDFreeSize() < 50 * 1024 * 1024){//50M
            if(mVideoRecorder != null && mVideoRecorder.isRecording()){
                //返回提示手机空间不足.
                mVideoRecorder.stopRecording(null);
            }
            Vibrator vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            ToastUtils.textToast(getBaseContext(), R.string.video_record_tip_sdcard_low_volume, Toast.LENGTH_LONG);
        }
    }

    @Override
    public long getTimeMillis(){
        return this.timeMillis;
    }
}
