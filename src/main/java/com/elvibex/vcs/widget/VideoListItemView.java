/*
 * A list row that inflates the recorded-video item layout, binds its child views through
 * annotation injection, and shows a VideoBean's thumbnail, title, duration and original/edited
 * tag. setVideoInfo fills the path, type, status and title fields that a later click reads, and
 * setOriginalVideoPath supplies the path the editor needs. A click on the root or tag view opens
 * either the player or the editor with a Bundle holding the status, index, title and path.
 */
package com.elvibex.vcs.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.elvibex.vcs.R;
import com.elvibex.vcs.VideoEditorActivity;
import com.elvibex.vcs.VideoPlayerActivity;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.utils.ActivityUtils;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.utils.VideoUtils;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

public class VideoListItemView extends FrameLayout {

	/**
	 * Bundle key under which this row's index is passed to the opened activity.
	 */
	public static final String EXTRA_INDEX = "index";

	@BindViewById
	private ImageView ivNotice;

	@BindViewById
	private SimpleDraweeView ivVideoThumbnail;

	@BindViewById
	private View ivTag;

	@BindViewById
	private TextView tvTitle;

	@BindViewById
	private TextView tvTime;

	private Context mContext;

	private long index;
	private String videoPath;

	/**
	 * setVideoInfo overwrites this default, and both equals checks call it directly, so the bean's
	 * type must be non-null.
	 */
	private String videoType = "ORIGINAL";
	private int transactionStatus;
	private String originalVideoPath;

	private String videoTitle;

	private boolean disEnabled;

	public VideoListItemView(Context context) {
		super(context);
		init(context);
	}

	public VideoListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VideoListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public long getIndex() {
		return index;
	}

	public String getVideoPath() {
		return videoPath;
	}

	private void init(Context context) {
		mContext = context;
		View contentView = View.inflate(context, R.layout.item_video_recorded,
				this);
		// Injection fills the @BindViewById fields from the inflated views, so it must run after
		// inflate and before setVideoInfo.
		ViewInjectUtils.getInstance(context).inject(this, contentView);
	}

	public void setVideoInfo(VideoBean videoBean) {
		videoPath = videoBean.getVideoPath();
		videoType = videoBean.getType();
		transactionStatus = videoBean.getState();
		videoTitle = videoBean.getTitle();
		VideoUtils.displayThumb(ivVideoThumbnail, videoBean.getPosterPath());

		tvTitle.setText(videoBean.getTitle());

		// A null duration blanks the label rather than formatting it.
		if (videoBean.getDuration() != null) {
			tvTime.setText(String.format(mContext.getResources().getString(
					R.string.video_record_label_duration),
					videoBean.getDuration()));
		} else {
			tvTime.setText("");
		}

		// The notice is only ever hidden here, so setDisEnabled(true) must be called before
		// setVideoInfo for it to take effect.
		if (disEnabled) {
			ivNotice.setVisibility(View.GONE);
		}
		// Any type other than "ORIGINAL" gets the edited icon.
		if (videoType.equals("ORIGINAL")) {
			ivTag.setBackgroundResource(R.drawable.ic_video_original);
		} else {
			ivTag.setBackgroundResource(R.drawable.ic_video_edited);
		}

	}

	@OnClickEvent(ids = { "lnlRootView", "ivTag" })
	public void onListItemClick(View view) {
		if (isDisEnabled()) {
			return;
		}
		Bundle bd = new Bundle();
		bd.putInt("video_status", transactionStatus);
		bd.putLong(EXTRA_INDEX, index);

		bd.putString("video_title", videoTitle);
		// Example: an ORIGINAL video with status 0 opens the player with its own path, while the
		// same video with status 2, or any non-original video, opens the editor with
		// originalVideoPath.
		if (videoType.equals("ORIGINAL") && transactionStatus != 2) { 
			bd.putString("video_path", videoPath);
			ActivityUtils.switchActivity(mContext, VideoPlayerActivity.class,
					bd);
		} else {
			// Without an original path a toast is shown and no activity starts.
			if (!TextUtils.isEmpty(originalVideoPath)) {
				bd.putString("video_path", originalVideoPath);
			} else {
				ToastUtils.textToast(mContext, "原始视频路径无效！");
				return;
			}
			ActivityUtils.switchActivity(mContext, VideoEditorActivity.class,
					bd);
		}

	}

	/**
	 * Changes only the shown text; the title sent on click still comes from setVideoInfo.
	 */
	public void setVideoTitle(String tile) {
		tvTitle.setText(tile);

	}

	public boolean isDisEnabled() {
		return disEnabled;
	}

	public void setDisEnabled(boolean disEnabled) {
		this.disEnabled = disEnabled;
	}

	public String getOriginalVideoPath() {
		return originalVideoPath;
	}

	public void setOriginalVideoPath(String originalVideoPath) {
		this.originalVideoPath = originalVideoPath;
	}

}
