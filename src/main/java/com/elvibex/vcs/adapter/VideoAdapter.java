/*
 * Shows video entries in a recycler list, each row a VideoListItemView given its video plus the
 * path of the entry at position 0, which the adapter keeps as the original. A row's delete button
 * opens a confirmation BaseDialog; on confirm the holder reports the video to the DeleteCallBack,
 * removes it from the shared list and redraws every row. The injector binds each row's views into
 * the holder's annotated fields when the holder is created.
 */
package com.elvibex.vcs.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;
import com.elvibex.vcs.widget.VideoListItemView;

import java.util.List;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private DeleteCallBack deleteCallBack;
    private Context mContext;
    private List<VideoBean> videoList;
    private boolean disEdit;
    /**
     * Rows bound before position 0 is bound see whatever value was last stored here, including
     * null or one set through setOriginalVideoPath.
     */
    private String originalVideoPath;

    public VideoAdapter(Context mContext, List<VideoBean> videoList) {
        this.mContext = mContext;
        this.videoList = videoList;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder viewHolder, final int position) {
        final VideoBean videoBean = videoList.get(position);
        viewHolder.mVideoBean = videoBean;
        viewHolder.videoListItemView.setVideoInfo(videoBean);
        // The current time is passed as the row's index, so each rebind of a row gives it a new
        // value.
        viewHolder.videoListItemView.setIndex(System.currentTimeMillis());
        // Position 0 holds the original, so its path is taken before it is handed to the row.
        if (position == 0) {
            originalVideoPath = videoList.get(0).getVideoPath();
        }
        viewHolder.videoListItemView.setOriginalVideoPath(originalVideoPath);

    }

    @Override
    public int getItemCount() {
        // A null list gives an empty list view.
        return videoList == null ? 0 : videoList.size();
    }

    public void setDeleteCallBack(DeleteCallBack deleteCallBack) {
        this.deleteCallBack = deleteCallBack;
    }

    public String getOriginalVideoPath() {
        return originalVideoPath;
    }

    public void setOriginalVideoPath(String originalVideoPath) {
        this.originalVideoPath = originalVideoPath;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        /**
         * The bound video is kept on the holder so the delete dialog acts on this row's entry
         * rather than on a position that may have shifted.
         */
        public VideoBean mVideoBean;
        @BindViewById
        private VideoListItemView videoListItemView;
        @BindViewById
        private TextView btnDelete;

        VideoViewHolder(View itemView) {
            super(itemView);
            // The view fields and the delete handler are wired by the injector here, so they are
            // only usable after construction.
            ViewInjectUtils.getInstance(mContext).inject(this, itemView);
        }

        @OnClickEvent(ids = "btnDelete")
        public void onClickEvent(View view) {
            doDelete();
        }

        private void doDelete() {
            new BaseDialog(mContext)
                    .setTitleText(R.string.tips_title)
                    .setMessage(R.string.transaction_tips_delete_video)
                    .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs before dismissal, while the cancel button only
                            // dismisses and leaves the list untouched.
                            doDeleteConfirm();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        private void doDeleteConfirm() {
            // The callback sees the video while it is still in the list; without a callback the
            // entry is still removed locally.
            if (deleteCallBack != null) {
                deleteCallBack.onDelete(mVideoBean);
            }
            // Removes the first element equal to the bound video and then rebinds every row, so if
            // the entry at position 0 was removed, the new first row's path becomes the original.
            videoList.remove(mVideoBean);
            VideoAdapter.this.notifyDataSetChanged();
        }
    }

    public interface DeleteCallBack {
        void onDelete(VideoBean videoBean);
    }
}
