/*
 * Builds a loading dialog from a layout with a spinning image and a message, and returns it
 * unshown. The int overload turns a string resource into text and delegates to the String version.
 * Back press does not cancel it, so the caller must dismiss it.
 */
package com.elvibex.vcs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;

public class LoadingDialog {
    public static Dialog create(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.lnlLoading);
        ImageView ivLoading = (ImageView) view.findViewById(R.id.ivLoading);// imageView
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);// 加载框内容
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog_rotate);// 加载动画
        // The rotation starts on the view before the dialog is ever shown.
        ivLoading.startAnimation(animation);// 开始动画
        tvTitle.setText(msg);// 设置加载框上的文字
        Dialog loadingDialog = new Dialog(context, R.style.Theme_ProgressBar);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // The content is the lnlLoading layout taken from the inflated view, stretched to fill the
        // window.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
        return loadingDialog;

    }

    public static Dialog create(Context context, int msg) {
        return create(context, context.getResources().getString(msg));
    }
}
