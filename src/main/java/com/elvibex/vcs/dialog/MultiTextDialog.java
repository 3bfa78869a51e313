/*
 * Edits a list of strings as a stack of text rows in a dialog sized to 90% of the screen width and
 * half its height. The constructor injects views, then initContent adds one row per entry. Add
 * appends an empty row, up to 10. Each row's delete button removes that row unless it is the only
 * one. Done reads every row back in order into dataList and stops at the first empty row. Only
 * when all rows are filled does it pass the list to OnDoneListener and close, so the rows, not
 * dataList, hold the edited state.
 */
package com.elvibex.vcs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiTextDialog extends Dialog {

    @BindViewById
    private TextView tvTitle;

    @BindViewById
    private LinearLayout mMultiPanel;

    @BindViewById
    private LinearLayout rootPanel;

    private Context mContext;
    private String title;
    private List<String> dataList;
    private OnDoneListener onDoneListener;
    /**
     * Dialog size in pixels. On a 1080x1920 screen, scWidth is 972 and scHeight is 960.
     */
    int scWidth, scHeight;
    LayoutInflater mLayoutInflater;

    public MultiTextDialog(Context context, String title, List<String> dataList, boolean cancelable, OnDoneListener onDoneListener) {
        super(context, R.style.Theme_Dialog);
        mContext = context;
        this.title = title;
        this.dataList = dataList;
        this.onDoneListener = onDoneListener;
        // A null list is shown empty by initContent; Add and Done then fill a list of their own.
        if (this.dataList == null) {
            this.dataList = new ArrayList<>();
        }
        mLayoutInflater = LayoutInflater.from(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        double rate = 0.9;//截取整屏幕多少宽度
        scWidth = (int) (dm.widthPixels * rate);
        scHeight = (int) (dm.heightPixels * 0.5);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.multi_text_dialog, null);
        // The content view gets the fixed size, and addItem later adjusts the window height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scWidth, scHeight);
        setContentView(contentView, params);
        // Injection has to run before initUI, which reads the bound views.
        ViewInjectUtils.getInstance(context).inject(this, contentView);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        initUI();
    }


    private void initUI() {
        tvTitle.setText(title);
        initContent(dataList);
    }


    private void initContent(List<String> dataList) {
        // Existing rows are cleared first, so a repeat call does not add duplicate rows.
        mMultiPanel.removeAllViews();
        if (dataList != null) {
            for (int i = 0; i < dataList.size(); i++) {
                // A null element throws a NullPointerException on toString.
                addItem(dataList.get(i).toString());
            }
        }
    }

    public void addItem(String value) {
        final View itemView = mLayoutInflater.inflate(R.layout.item_multi_text, null);
        EditText editText = (EditText) itemView.findViewById(R.id.editText);
        View btnDelete = itemView.findViewById(R.id.btnDelete);

        // The row is attached before the height check below reads the panel.
        mMultiPanel.addView(itemView);

        editText.setText(value);
        //动态计算当前窗口的高度
        int maxHeight = scHeight;
        WindowManager.LayoutParams p = getWindow().getAttributes();
        int height = rootPanel.getMeasuredHeight();
        int ih = mMultiPanel.getChildAt(0).getHeight();
        // The root's measured height plus the first row's height is compared with half the screen.
        // For example, 900 + 120 > 960 pins the window at 900; otherwise the window wraps its
        // content.
        if (height + ih > maxHeight) {
            p.height = height;
        } else {
            p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        getWindow().setAttributes(p);
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At least one row must stay. Removing a row changes only the views; dataList is
                // rebuilt on Done.
                if (mMultiPanel.getChildCount() > 1) {
                    mMultiPanel.removeView(itemView);
                } else {
                    ToastUtils.textToast(mContext, R.string.tip_min_line);
                }
            }
        });

    }

    @OnClickEvent(ids = {"btnDone", "btnAdd", "btnCancel"})
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btnDone == id) {
            // dataList is cleared before the rows are read. If an empty row stops the loop, the
            // list keeps only the rows before it and the dialog stays open.
            dataList.clear();
            int count = mMultiPanel.getChildCount();
            for (int i = 0; i < count; i++) {
                EditText editText = (EditText) mMultiPanel.getChildAt(i).findViewById(R.id.editText);
                String value = editText.getText().toString();
                if (TextUtils.isEmpty(value)) {
                    ToastUtils.textToast(mContext, mContext.getString(R.string.string_transacition_number));
                    return;
                }
                dataList.add(value);
            }
            if (onDoneListener != null) {
                // The listener gets the dialog's own dataList object.
                onDoneListener.onDone(dataList);
            }
            dismiss();
        } else if (R.id.btnAdd == id) {
            int count = mMultiPanel.getChildCount();
            // Rows are capped at 10, and an eleventh Add shows a toast with that limit.
            if (count < 10) {
                // This empty placeholder is dropped when Done clears and rebuilds the list.
                dataList.add("");
                addItem("");
            } else {
                ToastUtils.textToast(mContext, mContext.getString(R.string.tip_max_line, String.valueOf(10)));
            }
        } else if (R.id.btnCancel == id) {
            dismiss();
        }
    }

    public interface OnDoneListener {
        void onDone(List<String> values);
    }
}
