/*
 * Plays one video given by path, with a play/pause toggle, a draggable progress bar and labels for
 * the current and total time. getExtraData reads the path and initUI binds the VideoView. When the
 * video is prepared, playback starts and a Handler loop refreshes the labels and bar every 50 ms
 * until the activity is destroyed. The status field holds the resource integer that both tracks
 * the play state and sets the button's image level.
 */
package com.elvibex.vcs;

import android.annotation.SuppressLint;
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
import android.widget.VideoView;

import com.elvibex.vcs.app.ExitApplication;
import com.elvibex.vcs.app.TopBarActivity;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.viewinject.annotation.BindLayoutById;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import qiu.niorgai.StatusBarCompat;

/**
 * 播放
 */
@BindLayoutById(layoutId = "activity_video_player")
public class VideoPlayerActivity extends TopBarActivity {
    private String videoPath;//视频路径
    /**
     * Read from the "index" extra, -1 when absent.
     */
    private long index;//上一页跳转到此页的视频索引
    //播放进度更新使用Handler发送消息
    protected static final int PLAYING_PROGRESS = 1;
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_TRANSACTION_STATUS = "video_status";

    @BindViewById
    private LinearLayout btnBack;
    @BindViewById
    private VideoView mVideoView;//播放控件
    @BindViewById
    private ImageView btnVideoPlay;//播放按钮
    @BindViewById
    private SeekBar sbVideoPlayingProgress;//视频进度条

    @BindViewById
    private TextView tvCurrentTime;//当前播放时间文本
    @BindViewById
    private TextView tvTimeTotal;//总时间文本

    /**
     * Read from EXTRA_TRANSACTION_STATUS, 0 when absent.
     */
    private int transactionStatus;//事务状态

    /**
     * Equals video_status_pause while the video plays, because the button then offers pause; the
     * same value is the button's image level.
     */
    private int status;//播放按钮当前状态（播放OR暂停）
    private boolean isPlaying;
    private boolean isSeeking;// true while the user drags the progress bar

    /**
     * Self-rescheduling loop: each PLAYING_PROGRESS message updates the labels and, unless the
     * user is dragging, the bar, then queues the next message 50 ms later. It ends on the first
     * tick after destruction.
     */
    private Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYING_PROGRESS:
                    int currentPosition = mVideoView.getCurrentPosition();
                    tvCurrentTime.setText(DateUtils.getTimes(currentPosition));
                    int duration = mVideoView.getDuration();
                    tvTimeTotal.setText(DateUtils.getTimes(duration));
                    // The bar is left alone while the user drags it.
                    if (!isSeeking) sbVideoPlayingProgress.setProgress(currentPosition);

                    if (!isDestroyed()) handler.sendEmptyMessageDelayed(PLAYING_PROGRESS, 50);
                    break;
            }
        }
    };

    /**
     * Without a non-empty path extra the activity finishes at once.
     */
    @Override
    protected void getExtraData() {
        Intent it = this.getIntent();
        if (it != null && it.getExtras() != null && !TextUtils.isEmpty(it.getExtras().getString(EXTRA_VIDEO_PATH))) {
            videoPath = it.getExtras().getString(EXTRA_VIDEO_PATH);
            index = it.getExtras().getLong("index", -1);
            transactionStatus = it.getExtras().getInt(EXTRA_TRANSACTION_STATUS, 0);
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
            status = mContext.getResources().getInteger(R.integer.video_status_pause);
            //读视频文件
            mVideoView.setVideoPath(videoPath);

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    //播放视频
                    mVideoView.start();
                    // Reads the playing state back after start() so the icon matches what actually
                    // happened.
                    isPlaying = mVideoView.isPlaying();
                    if (isPlaying) {
                        status = mContext.getResources().getInteger(R.integer.video_status_pause);
                    } else {
                        status = mContext.getResources().getInteger(R.integer.video_status_play);
                    }
                    btnVideoPlay.setImageLevel(status);
                    handler.sendEmptyMessage(PLAYING_PROGRESS);

                    // Max is the duration in milliseconds, so progress values are playback
                    // positions directly.
                    sbVideoPlayingProgress.setMax(mVideoView.getDuration());
                    sbVideoPlayingProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Keeps the latest dragged position and seeks only on release; the play or
                        // pause state is left as it was.
                        int currentPosition = 0;

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            mVideoView.seekTo(currentPosition);
                            isSeeking = false;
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
                    // Requests an immediate refresh, then pauses and switches the icon to play;
                    // the button itself is never hidden in this screen.
                    handler.sendEmptyMessage(PLAYING_PROGRESS);
                    mVideoView.pause();
                    status = mContext.getResources().getInteger(R.integer.video_status_play);
                    btnVideoPlay.setImageLevel(status);
                }
            });

            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // the completion listener is not called.
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return true;
                }
            });
            // 添加Activity到堆栈
            ExitApplication.getInstance().addActivity(this);
        }
    }

    @OnClickEvent(ids = {"btnBack", "btnVideoPlay"})
    public void onClickEvent(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            mVideoView.stopPlayback();
            finish();
        } else if (id == R.id.btnVideoPlay) {
            // A status of video_status_pause means the video is playing, so the tap pauses it; a
            // status of video_status_play resumes it.
            if (status == mContext.getResources().getInteger(R.integer.video_status_pause)) {
                playVideo(true);
            } else if (status == mContext.getResources().getInteger(R.integer.video_status_play)) {
                playVideo(false);
            }
        }
    }

    /**
     * true means the video is playing now and pauses it, and false starts it; only the icon level
     * changes, not the button's visibility.
     */
    private void playVideo(boolean isPlaying) {
        if (isPlaying) {
            mVideoView.pause();
            status = mContext.getResources().getInteger(R.integer.video_status_play);
        } else {
            mVideoView.start();
            status = mContext.getResources().getInteger(R.integer.video_status_pause);
        }
        btnVideoPlay.setImageLevel(status);
    }

    /**
     * Only calls the superclass; the handler loop ends itself through the isDestroyed check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
