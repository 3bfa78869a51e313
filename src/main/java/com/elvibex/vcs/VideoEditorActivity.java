/*
 * Plays one video and lets the user mark a time range of it and export that range as a new file.
 * getExtraData reads the source path and title, and initUI wires the VideoView. Once the video is
 * prepared, playback starts, the range bar is scaled to the duration and a Handler loop refreshes
 * the time labels every 50 ms. The set-range button works in two presses (start, then end), and
 * the range bar can also be dragged; both write clipStartTime and clipEndTime in milliseconds.
 * Saving checks the clip length and free space, runs the clip on an io thread through an Rx
 * Observable, then posts the result on EventBus and closes.
 */
package com.elvibex.vcs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.dialog.LoadingDialog;
import com.elvibex.vcs.event.BusEventVideo;
import com.elvibex.vcs.ffmpeg.FFmpegKit;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.utils.FileUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.view.RangeSeekBar;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

import qiu.niorgai.StatusBarCompat;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 剪辑
 */
@BindLayoutById(layoutId = "activity_video_editor")
public class VideoEditorActivity extends TopBarActivity {
    private String videoPath;//视频路径
    /**
     * Read from the "index" extra, -1 when absent.
     */
    private long index;//上一页跳转到此页的视频索引
    //播放进度更新使用Handler发送消息
    protected static final int PLAYING_PROGRESS = 1;
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_VIDEO_TITLE = "video_title";

    @BindViewById
    private LinearLayout btnBack;
    @BindViewById
    private VideoView mVideoView;//播放控件
    @BindViewById
    private ImageView btnVideoPlay;//播放按钮
    @BindViewById
    private TextView btnSaveClip;//保存剪辑按钮
    @BindViewById
    private TextView btnSetRang;//设置时间范围按钮
    @BindViewById
    private RangeSeekBar mRangeSeekBar;//范围选择控件
    @BindViewById
    private SeekBar sbVideoPlayingProgress;//视频进度条

    @BindViewById
    private TextView tvCurrentTime;//当前播放时间文本
    @BindViewById
    private TextView tvTimeTotal;//总时间文本
    @BindViewById
    private TextView tvStartTime;//开始剪辑时间
    @BindViewById
    private TextView tvEndTime;//结束剪辑时间

    /**
     * Holds one of the video_status resource integers and doubles as the play button's image
     * level; it equals video_status_pause while the video is playing, because the button then
     * offers pause.
     */
    private int status;//播放按钮当前状态（播放OR暂停）
    private boolean isPlaying;
    private boolean isSeeking;// true while the user drags the progress bar

    /**
     * Both bounds are playback positions in milliseconds, kept as doubles; clippingVideo divides
     * them by 1000 to pass seconds.
     */
    private double clipStartTime = 0;//剪辑视频的开始时间
    private double clipEndTime = 0;//剪辑视频的结束时间
    /**
     * 0 means the next set-range press records the start; 1 means it records the end, and
     * meanwhile the progress loop keeps pushing the end forward.
     */
    private int setRangStep = 0;//设置范围按钮的步骤（开始时间OR结束时间）
    /**
     * First derived in getExtraData, then replaced in clippingVideo by a random name in the same
     * directory; the clip is written there and that path is posted with the result.
     */
    private String dstVideoPath;//剪辑后视频路径
    private String videoTitle;//视频标题
    private static final int TAG_TYPE_CLIP = 2;//剪辑视频
    private static final int TAG_TYPE_ORIGNAL = 3;//源视频
    private Dialog progressDialog;

    /**
     * Runs a self-rescheduling loop: each PLAYING_PROGRESS message refreshes the labels and bar,
     * then queues the next message 50 ms later.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYING_PROGRESS:
                    int currentPosition = mVideoView.getCurrentPosition();
                    tvCurrentTime.setText(DateUtils.getTimes(currentPosition));
                    int duration = mVideoView.getDuration();
                    tvTimeTotal.setText(DateUtils.getTimes(duration));

                    // While waiting for the end press, the end follows playback. If the start was
                    // set at 3000 ms and playback reaches 4200 ms, clipEndTime becomes 4200 and
                    // the range bar and end label update. Here it only grows, never shrinks.
                    if (setRangStep == 1) {
                        if (currentPosition > clipEndTime) {
                            clipEndTime = currentPosition;
                            mRangeSeekBar.setSelectedMinValue(clipStartTime);
                            mRangeSeekBar.setSelectedMaxValue(clipEndTime);
                            tvEndTime.setText(DateUtils.getTimes(currentPosition));
                        }
                    }
                    // The bar is left alone while the user drags it.
                    if (!isSeeking) sbVideoPlayingProgress.setProgress(currentPosition);
                    // The loop ends on the first tick after the activity is destroyed, because no
                    // further message is queued.
                    if (!isDestroyed()) mHandler.sendEmptyMessageDelayed(PLAYING_PROGRESS, 50);
                    break;
            }
        }
    };

    /**
     * Without a non-empty path extra the activity finishes at once. The default target keeps the
     * source directory and turns a name like video_1.mp4 into video_cut_1.mp4. The path is assumed
     * to contain a '/'.
     */
    @Override
    protected void getExtraData() {
        Intent it = this.getIntent();
        if (it != null && it.getExtras() != null && !TextUtils.isEmpty(it.getExtras().getString(EXTRA_VIDEO_PATH))) {
            videoPath = it.getExtras().getString(EXTRA_VIDEO_PATH);
            index = it.getExtras().getLong("index", -1);
            videoTitle = it.getExtras().getString(EXTRA_VIDEO_TITLE);
            int lastPathSplitIndex = videoPath.lastIndexOf("/");
            String dir = videoPath.substring(0, lastPathSplitIndex);
            String name = videoPath.substring(lastPathSplitIndex + 1, videoPath.length());
            dstVideoPath = dir + File.separator + name.replace("video_", "video_cut_");
        } else {
            finish();
        }
    }

    @Override
    protected void initTopBar(Bundle savedInstanceState) {
        StatusBarCompat.translucentStatusBar(this);
        //隐藏顶部
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {

        // All setup, including registration with ExitApplication, is skipped when the VideoView
        // was not bound.
        if (mVideoView != null) {
            //读视频文件
            mVideoView.setVideoPath(videoPath);
            // Starts in the playing state because onPrepared starts playback; the range bar stays
            // hidden until the set-range button is pressed.
            status = mResources.getInteger(R.integer.video_status_pause);
            mRangeSeekBar.setVisibility(View.INVISIBLE);
            mRangeSeekBar.setShowLineBar(false);
            mRangeSeekBar.setNotifyWhileDragging(true);//拖动时是否通知视频更新大小时间等

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    //播放视频
                    mVideoView.start();
                    // The playing state is read back rather than assumed, so the icon shows play
                    // if start() did not take effect.
                    isPlaying = mVideoView.isPlaying();
                    if (isPlaying) {
                        status = mResources.getInteger(R.integer.video_status_pause);
                    } else {
                        status = mResources.getInteger(R.integer.video_status_play);
                    }
                    btnVideoPlay.setImageLevel(status);
                    tvCurrentTime.setText(DateUtils.getTimes(0));
                    long duration = mVideoView.getDuration();
                    // The range bar spans 0 to the duration in milliseconds, the same units as
                    // clipStartTime and clipEndTime.
                    mRangeSeekBar.setRangeValues(0, duration);
                    tvTimeTotal.setText(DateUtils.getTimes(duration));
                    mHandler.sendEmptyMessage(PLAYING_PROGRESS);

                    // With max equal to the duration in milliseconds, progress values are playback
                    // positions directly.
                    sbVideoPlayingProgress.setMax(mVideoView.getDuration());
                    sbVideoPlayingProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Holds the latest dragged position. Seeking happens only on release, and
                        // playback then resumes through playVideo(false).
                        int currentPosition = 0;

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            mVideoView.seekTo(currentPosition);
                            isSeeking = false;
                            playVideo(false);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            isSeeking = true;
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            currentPosition = progress;

                        }
                    });

                }
            });

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Requests an immediate refresh of the labels and bar, then pauses and shows
                    // the play icon with the button visible.
                    mHandler.sendEmptyMessage(PLAYING_PROGRESS);
                    mVideoView.pause();
                    status = mContext.getResources().getInteger(R.integer.video_status_play);
                    btnVideoPlay.setVisibility(View.VISIBLE);
                    btnVideoPlay.setImageLevel(status);
                }
            });

            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the completion listener is not invoked.
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });

            // Dragging the range overrides both bounds directly, ends any pending two-press step
            // and makes saving available.
            mRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    clipStartTime = minValue;
                    clipEndTime = maxValue;

                    tvStartTime.setText(DateUtils.getTimes(minValue));
                    tvEndTime.setText(DateUtils.getTimes(maxValue));
                    //隐藏设置范围按钮，显示保存按钮
                    btnSetRang.setVisibility(View.GONE);
                    btnSaveClip.setVisibility(View.VISIBLE);
                    setRangStep = 0;
                }
            });
            // 添加Activity到堆栈
            ExitApplication.getInstance().addActivity(this);
        }
    }


    /**
     * 剪辑视频
     */
    private Observable<Boolean> videoClipObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
        // Each subscription runs clippingVideo on an io thread and delivers its single Boolean,
        // then completion, on the main thread; nothing runs until clipVideo subscribes.
        @Override
        public void call(Subscriber<? super Boolean> subscriber) {
            subscriber.onNext(clippingVideo());
            subscriber.onCompleted();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * 剪辑视频
     */
    private Boolean clippingVideo() {
        // Keeps only the directory and gives every save a fresh random UUID name ending in .mp4,
        // so repeated saves write separate files. Times go in as seconds: 2500 ms becomes 2.5.
        dstVideoPath = dstVideoPath.substring(0, dstVideoPath.lastIndexOf("/") + 1) + UUID.randomUUID().toString() + ".mp4";
        // 剪辑视频
        return VideoUtils.clipVideo(videoPath, dstVideoPath, clipStartTime / 1000d, clipEndTime / 1000d);
    }

    /**
     * A status equal to video_status_pause means the video is playing, so a tap on the button or
     * the panel pauses it; a status of video_status_play resumes it.
     */
    @OnClickEvent(ids = {"btnBack", "btnVideoPlay", "btnSetRang", "btnSaveClip", "videoEditPanel"})
    public void onClickEvent(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            mVideoView.stopPlayback();
            finish();
        } else if (id == R.id.btnVideoPlay || id == R.id.videoEditPanel) {
            if (status == mResources.getInteger(R.integer.video_status_pause)) {
                playVideo(true);
            } else if (status == mResources.getInteger(R.integer.video_status_play)) {
                playVideo(false);
            }
        } else if (id == R.id.btnSetRang) {
            //seekbar显示
            mRangeSeekBar.setVisibility(View.VISIBLE);
            // First press: the start is the current position, and an end whose whole part is still
            // 0 is set equal to it. For example, at 5000 ms both become 5000, and the progress
            // loop then extends the end as playback continues.
            if (setRangStep == 0) {
                clipStartTime = mVideoView.getCurrentPosition();
                if ((int) clipEndTime == 0) clipEndTime = clipStartTime;
                mRangeSeekBar.setSelectedMinValue(clipStartTime);
                mRangeSeekBar.setSelectedMaxValue(clipEndTime);
                btnSetRang.setText(R.string.btn_end_clip);
                setRangStep = 1;
            } else if (setRangStep == 1) {
                // Second press: the end is taken from the current position, the button gets its
                // start label back and is hidden, and saving becomes available.
                clipEndTime = mVideoView.getCurrentPosition();
                mRangeSeekBar.setSelectedMinValue(clipStartTime);
                mRangeSeekBar.setSelectedMaxValue(clipEndTime);
                btnSetRang.setText(R.string.btn_start_clip);
                btnSetRang.setVisibility(View.GONE);
                setRangStep = 0;
                btnSaveClip.setVisibility(View.VISIBLE);
            }
            tvStartTime.setText(DateUtils.getTimes((int) clipStartTime));
            tvEndTime.setText(DateUtils.getTimes((int) clipEndTime));
        } else if (id == R.id.btnSaveClip) {
            // 剪辑时间小于一秒则提示，不允许设置
            if ((clipEndTime - clipStartTime) < 1000d) {
                ToastUtils.textToast(mContext, R.string.video_tips_video_tool_short);
            } else {
                File file = new File(videoPath);
                // 保存剪辑的视频时，所需要空间的大小
                double pt = (clipEndTime - clipStartTime) * 1.0 / mVideoView.getDuration();
                long needSize = (long) (1024L * 1024 * 50 + file.length() * pt);
                if (VideoUtils.getSDFreeSize() < needSize) {
                    Toast.makeText(mContext, R.string.video_tip_sdcard_low_volume, Toast.LENGTH_LONG).show();
                }else {
                    // "正在进行处理，请等待!
                    if (FFmpegKit.isWork) {
                        Toast.makeText(mContext, R.string.video_record_tips_not_clip, Toast.LENGTH_LONG).show();
                    } else {
                        // Pauses playback before the loading dialog appears and the clip starts.
                        playVideo(true);
                        // "正在调用FFMPEG"
                        progressDialog = LoadingDialog.create(mContext, R.string.video_record_tips_clipping);
                        progressDialog.show();
                        clipVideo();
                    }
                }
            }
        }
    }

    /**
     * Only TAG_TYPE_CLIP is handled. It describes the new clip in a VideoBean, with state -1 and a
     * duration taken from the millisecond range, posts it as a BusEventVideo on the default
     * EventBus and finishes the activity.
     */
    private void showSaveVideoDialog(int type) {
        if (type == TAG_TYPE_CLIP) {
            VideoBean videoBean = new VideoBean();
            videoBean.setState(-1);//剪辑视频初始状态未进行任何操作
            videoBean.setVideoPath(dstVideoPath);
            videoBean.setDesc(videoTitle);
            videoBean.setTitle(videoTitle);
            videoBean.setObjectId(FileUtils.byFilePathToName(dstVideoPath));
            videoBean.setDuration(DateUtils.getTimes((long) (clipEndTime - clipStartTime)));
            videoBean.setType("EDITED");
            videoBean.setCreateTime(Calendar.getInstance().getTime());
            EventBus.getDefault().post(new BusEventVideo(videoBean));
            finish();
        }
    }

    /**
     * The argument says whether the video is playing now: true pauses it and shows the play
     * button, false starts it and hides the button.
     */
    private void playVideo(boolean isPlaying) {
        if (isPlaying) {
            mVideoView.pause();
            status = mResources.getInteger(R.integer.video_status_play);
            btnVideoPlay.setVisibility(View.VISIBLE);
        } else {
            mVideoView.start();
            status = mResources.getInteger(R.integer.video_status_pause);
            btnVideoPlay.setVisibility(View.GONE);
        }
        btnVideoPlay.setImageLevel(status);
    }


    /**
     * 剪辑视频
     */
    private void clipVideo() {
        // onNext comes before onCompleted, so on success the activity is finished and then the
        // loading dialog is dismissed; a false result or an error only dismisses the dialog.
        videoClipObservable.subscribe(new Subscriber<Boolean>() {
            @Override
            public void onStart() {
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
                if (aBoolean)
                    showSaveVideoDialog(TAG_TYPE_CLIP);
            }
        });
    }

    /**
     * Only calls the superclass; the progress loop stops itself through the isDestroyed check in
     * the handler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
