// Stand-in for cn.aigestudio's DatePicker library view: hands on to Android's own
// android.widget.DatePicker (calendar mode) and reports a tapped day as "year-month-day"
// (month from 1, no zero padding), e.g. "2017-3-5".
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.aigestudio.datepicker.cons.DPMode;

import java.util.Calendar;

public class DatePicker extends FrameLayout {

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    private final android.widget.DatePicker mPicker;
    private DPMode mMode;
    private OnDatePickedListener mListener;
    private boolean mSettingDate;
    private int mYear;
    private int mMonth;
    private int mDay;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new android.widget.DatePicker(context, null, 0,
                android.R.style.Widget_Material_Light_DatePicker);
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mPicker.init(mYear, mMonth, mDay,
                new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker view, int year, int month, int day) {
                        // Choosing a year in the calendar's year list changes the year alone; only
                        // a tapped day is a pick.
                        boolean yearOnly = year != mYear && month == mMonth && day == mDay;
                        mYear = year;
                        mMonth = month;
                        mDay = day;
                        if (!yearOnly && !mSettingDate && mMode == DPMode.SINGLE && mListener != null) {
                            mListener.onDatePicked(year + "-" + (month + 1) + "-" + day);
                        }
                    }
                });
        addView(mPicker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the given month (1 to 12); the day stays today's when it fits the month.
     */
    public void setDate(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        int day = Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                c.getActualMaximum(Calendar.DAY_OF_MONTH));
        mSettingDate = true;
        mPicker.updateDate(year, month - 1, day);
        mSettingDate = false;
    }

    public void setMode(DPMode mode) {
        mMode = mode;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        mListener = listener;
    }
}
