/*
 * Shows a single-date picker in a cancelable dialog that opens on the current month. Picking a
 * date closes the dialog and then passes the picked date string to the caller's listener. The
 * constructor inflates the layout and injects views before initUI configures mDatePicker, so the
 * injection has to come first.
 */
package com.elvibex.vcs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.elvibex.vcs.R;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.util.Calendar;

/**
 * 日期选择器
 */
public class DatePickDialog extends Dialog {


    @BindViewById
    private DatePicker mDatePicker;


    public DatePickDialog(Context context, final DatePicker.OnDatePickedListener mListener) {
        super(context, R.style.Theme_Dialog);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_date_pick, null);
        setContentView(contentView);
        ViewInjectUtils.getInstance(context).inject(this, contentView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initUI(mListener);
    }

    private void initUI(final DatePicker.OnDatePickedListener mListener) {
        Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // 获取当前年份
        int mMonth = c.get(Calendar.MONTH);

        // Calendar.MONTH counts from zero, so one is added: in March, get returns 2 and the picker
        // is given (year, 3).
        mDatePicker.setDate(mYear, mMonth + 1);
        mDatePicker.setMode(DPMode.SINGLE);
        mDatePicker.setOnDatePickedListener(new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                // The dialog closes before the caller's listener runs. With a null listener, a
                // pick just closes it.
                dismiss();
                if (mListener != null) {
                    mListener.onDatePicked(date);
                }
            }
        });
    }



}
