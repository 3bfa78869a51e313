/*
 * Wraps a camera preview surface with a record button, elapsed-time labels, a camera swap button
 * and a paged tips panel, and forwards the user's clicks to an OnVideoRecordListener. The owner
 * reports recording state back through onRecording, onRecordStop and onRecordCompleted, which set
 * the record button's image level and run the timer. While recording with the timer enabled, a
 * Handler runnable ticks once a second, writing the elapsed time to timeMillis and to the
 * listener. setRecordingListener must be called before any click has an effect, and showTimer must
 * be called before onRecording for the timer to run.
 */
package com.elvibex.vcs.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.listener.OnVideoRecordListener;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.util.List;

public class VideoCaptureView extends FrameLayout implements View.OnClickListener {

	/*  提示 */
	private List<String> tipList;
	/**
	 * Current position in tipList; it starts at 0 and is moved by the previous and next tip
	 * buttons.
	 */
	private int tipIndex;

	@BindViewById private View tipPanel;
	@BindViewById private TextView tvTipContent;
	@BindViewById private View btnShowTip;
	@BindViewById private View btnLastTip;
	@BindViewById private View btnNextTip;

	@BindViewById private SurfaceView mSurfaceView;
	@BindViewById private FrameLayout mContainerView;
	@BindViewById private ImageView btnVideoRecord;
	@BindViewById private ImageView btnSwap;
    @BindViewById private TextView tvTime, tvTimeTotal;

	/**
	 * Posts the timer runnable on the looper of the thread that created the view, which is where
	 * the time labels are updated.
	 */
	private Handler customHandler = new Handler();
	private boolean mShowTimer;
	private long startTime = 0L;
	private OnVideoRecordListener mListener;
	private int status;
	public long timeMillis;
	private boolean isRecoreding;
	/**
	 * Elapsed time is measured against startTime with uptimeMillis, and the runnable reposts
	 * itself every 1000 ms only while isRecoreding is true, so clearing that flag ends the chain
	 * after at most one more tick.
	 */
	private Runnable recordingTimerRunnable = new Runnable() {
		@Override
		public void run() {
			timeMillis = SystemClock.uptimeMillis() - startTime;
			if(mListener != null){
				mListener.setTimeMillis(timeMillis);
			}
			tvTime.setText(DateUtils.getTimes(timeMillis));
			if(isRecoreding) {
				customHandler.postDelayed(this, 1000);
			}
		}
	};

	private boolean hasOriginalVideo = false;
	/** 是否录制过，即重新录制后isRecoreded改成true*/
	public boolean isRecoreded = false;
	private Context mContext;

	public VideoCaptureView(Context context) {
		super(context);
		init(context);
	}

	public VideoCaptureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoCaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SurfaceView getmSurfaceView() {
		return mSurfaceView;
	}
	public void hasOriginalVideo(boolean hasOriginalVideo) {
		this.hasOriginalVideo = hasOriginalVideo;
	}

	private void init(Context ctx) {
		mContext = ctx;
		View videoCaptureView = inflate(ctx, R.layout.custm_video_capture_view, this);
		ViewInjectUtils.getInstance(ctx).inject(this, videoCaptureView);
		// The record button's drawable is switched by image level, and the levels come from
		// integer resources rather than constants in this class.
		status = ctx.getResources().getInteger(R.integer.video_status_normal);
        btnVideoRecord.setImageLevel(status);
	}

	public void setRecordingListener(OnVideoRecordListener listener) {
		this.mListener = listener;
		// The listener is dereferenced right away, so it must be non-null; its stored time seeds
		// timeMillis, for example when a view is recreated.
		timeMillis = listener.getTimeMillis();
	}

	public SurfaceHolder getPreviewSurfaceHolder() {
		return mSurfaceView.getHolder();
	}

	public void onRecordStop() {
		status = mContext.getResources().getInteger(R.integer.video_status_normal);
        btnVideoRecord.setImageLevel(status);
        btnVideoRecord.setVisibility(View.VISIBLE);
	}

	/**
	 * With the timer off, no runnable is posted and timeMillis is not advanced, so it keeps its
	 * earlier value.
	 */
	public void onRecording() {
		status = mContext.getResources().getInteger(R.integer.video_status_recording);
        btnVideoRecord.setImageLevel(status);
        btnVideoRecord.setVisibility(View.VISIBLE);
		isRecoreding = true;
		if(mShowTimer) {
            tvTime.setVisibility(View.VISIBLE);
            startTime = SystemClock.uptimeMillis();
            // A new take starts from 0, not from the time of an earlier one.
            timeMillis = 0L;
            tvTime.setText(DateUtils.getTimes(0L));//initial value
			// The first tick comes one second later, so the label shows the time for zero until
			// then.
			customHandler.postDelayed(recordingTimerRunnable, 1000);
		}
	}

	/**
	 * Stops the ticker, copies the current time into the total label, then checks the length of
	 * the take. Example: 4200 ms is under the 5000 ms minimum, so the time is reset to 0, the
	 * labels are hidden, isRecoreded goes back to false and a toast says the take was dropped;
	 * 6000 ms is passed on through showTagSetDialog.
	 */
	public void onRecordCompleted() {
		status = mContext.getResources().getInteger(R.integer.video_status_normal);
        btnVideoRecord.setImageLevel(status);
        tvTime.setVisibility(View.VISIBLE);
        tvTimeTotal.setVisibility(View.VISIBLE);
		// If the label was never filled, for example because the timer was off, it is filled from
		// timeMillis before being copied to the total.
		if(tvTime.getText().length() == 0) {
			tvTime.setText(DateUtils.getTimes(timeMillis));
		}
		tvTimeTotal.setText(tvTime.getText());
		isRecoreding = false;
		customHandler.removeCallbacks(recordingTimerRunnable);
		if(timeMillis < minTimeMillis) {
			timeMillis = 0;
            tvTimeTotal.setText("");
            tvTime.setVisibility(View.GONE);
            tvTimeTotal.setVisibility(View.GONE);
			isRecoreded = false;
			ToastUtils.textToast(mContext, "录制视频时长小于5秒, 已经放弃保存");
		} else {
			showTagSetDialog();
		}
	}

	/**
	 * Asks before giving up a take that has been recorded; cancel only closes the dialog, while OK
	 * calls onGiveUpClicked first and then closes it.
	 */
	private void confirmGiveUp() {
		new BaseDialog(mContext).setTitleText(R.string.tips_title)
				.setMessage(R.string.business_tips_confirm_give_up)
				.setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onGiveUpClicked();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Reports the take under a fixed label along with its formatted duration, and adds a toast
	 * when an earlier original video is being replaced.
	 */
	private void showTagSetDialog() {
		mListener.onDoneClicked("原始视频", DateUtils.getTimes(timeMillis));
		if(hasOriginalVideo) {
			ToastUtils.textToast(mContext, R.string.video_tip_covered);
		}
	}

	@Override
	@OnClickEvent(ids = {"btnVideoRecord", "btnGiveUp", "btnShowTip", "btnCloseTip", "btnLastTip", "btnNextTip", "btnSwap"})
	public void onClick(View v) {
		if(mListener != null) {
			switch (v.getId()) {
				case R.id.btnVideoRecord:
					// After a take shorter than five seconds, recording again is refused; the 5 in
					// the message matches minTimeMillis.
					if (isRecoreded && (timeMillis < minTimeMillis)) {
						ToastUtils.textToast(
								mContext,
                                mContext.getString(R.string.video_record_tip_video_tool_short,
										String.valueOf(5)));
						return;
					}
					if (!isRecoreded) {
						// Free space is converted from bytes to whole megabytes and checked only
						// before the first take; for example 150 MB is below the 200 MB minimum,
						// so recording is refused.
						int surplusStore = (int) (VideoUtils.getSDFreeSize() / 1024.0 / 1024.0);
						if (surplusStore < minSDCardSize) {
							ToastUtils.textToast(mContext, R.string.video_low_store_not_record_tip,
									ToastUtils.LENGTH_LONG);
							return;
						}
					}
                    mListener.onRecordClicked();
                    // Camera swapping is dimmed and disabled once recording is requested, and
                    // nothing in this class turns it back on.
                    btnSwap.setAlpha(0.5f);
                    btnSwap.setEnabled(false);
                    isRecoreded = true;
					break;
				case R.id.btnGiveUp:
					if (isRecoreded) {
						confirmGiveUp();
					} else {
						mListener.onGiveUpClicked();
					}
					break;
				case R.id.btnShowTip:
					if(tipList == null || tipList.size() == 0) {
						ToastUtils.textToast(mContext, R.string.video_capture_tip_not_words);
					} else {
						tipPanel.setVisibility(View.VISIBLE);
						btnShowTip.setVisibility(View.GONE);
						if(tipIndex < tipList.size()) {
							tvTipContent.setText(tipList.get(tipIndex));
						}
						// The previous button hides at the first tip and the next button at the
						// last, which keeps tipIndex between 0 and size - 1 while the buttons are
						// used.
						btnLastTip.setVisibility(tipIndex == 0 ? View.GONE : View.VISIBLE);
						btnNextTip.setVisibility(tipIndex == (tipList.size()) - 1 ? View.GONE : View.VISIBLE);
					}
					break;
				case R.id.btnCloseTip:
					tipPanel.setVisibility(View.GONE);
					btnShowTip.setVisibility(View.VISIBLE);
					break;
				case R.id.btnLastTip:
					if(tipList != null && tipIndex > 0) {
						tipIndex--; 
						if (tipIndex < tipList.size()) {
							tvTipContent.setText(tipList.get(tipIndex));
						}
						btnLastTip.setVisibility(tipIndex == 0 ? View.GONE : View.VISIBLE);
						btnNextTip.setVisibility(tipIndex == (tipList.size()) - 1 ? View.GONE : View.VISIBLE);
					}
					break;
				case R.id.btnNextTip:
					if(tipList != null && tipIndex < tipList.size()) {
						tipIndex++;
						if (tipIndex < tipList.size()) {
							tvTipContent.setText(tipList.get(tipIndex));
						}
						btnLastTip.setVisibility(tipIndex == 0 ? View.GONE : View.VISIBLE);
						btnNextTip.setVisibility(tipIndex == (tipList.size()) - 1 ? View.GONE : View.VISIBLE);
					}
					break;
				case R.id.btnSwap:
					mListener.SwapCamera();
					break;
			}
		}
	}

	/**  SDcard剩余的最小容量*/
	private int minSDCardSize = 200;// M
	/**  录制视频的最小时间*/
	private long minTimeMillis = 5 * 1000;// 5秒
	/**
	 * Read only by onRecording, so a change affects the next take, not one already running.
	 */
	public void showTimer(boolean timer) {
		mShowTimer=timer;
	}

	public List<String> getTipList() {
		return tipList;
	}

	/**
	 * tipIndex is not reset here, so a shorter list depends on the size checks before each get.
	 */
	public void setTipList(List<String> tipList) {
		this.tipList = tipList;
	}
}
