/*
 * Shows a video title in a dialog that back press and outside touches cannot close. The done
 * button passes the clicked view and the title given at construction to the CallBack, then closes
 * the dialog. setCallBack has to be called before the user taps done: with no callback, the click
 * does nothing and the dialog stays open.
 */
package com.elvibex.vcs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

/**
 *保存视频时显示视频标题
 */
public class SaveVideoDialog extends Dialog {

    @BindViewById
    private TextView tvTitle;
    /**
     * Kept so the callback receives the same text that was shown.
     */
    private String videoTitle;
    private CallBack mCallBack;
    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public SaveVideoDialog(Context context,String videoTitle) {
        super(context, R.style.Theme_Dialog);
        this.videoTitle = videoTitle;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_video_tag, null);
        setContentView(contentView);
        ViewInjectUtils.getInstance(context).inject(this, contentView);
        // tvTitle is used right after injection, which must run first.
        tvTitle.setText(videoTitle);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    //点击确定后回调并关闭
    @OnClickEvent(ids={"btnDone"})
    public void onClickEvent(View view) {
        if (mCallBack != null) {//在写了回调的情况下才去回调
            mCallBack.onOkClick(view,videoTitle);//回调
            // The dialog closes only after the callback returns, so the callback runs while it is
            // still showing.
            dismiss();
        }
    }

    public interface CallBack {
        //显示框中点击了确定按钮，返回点击的视图和视频标题
        void onOkClick(View view,final  String tag);
    }


}
