/*
 * Shows attribute fields for the user to fill in, in a titled list backed by BusinessAttrAdapter.
 * Each edit the adapter reports is written into the matching AttributeBean and passed on with its
 * position to OnValueChangeListener. Back closes the dialog. Finish closes it only when every
 * attribute in the adapter's list has a value, and otherwise shows a toast. With a null attribute
 * list, no title or adapter is set and Finish does nothing.
 */
package com.elvibex.vcs.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.adapter.BusinessAttrAdapter;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.utils.ToastUtils;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

import java.util.List;

public class OcrDialog extends Dialog {

    @BindViewById
    private TextView tvTitle;

    @BindViewById
    private ListView mListView;

    private Context mContext;
    private String title;

    private List<AttributeBean> attrList;
    private BusinessAttrAdapter mAttrAdapter;
    private OnValueChangeListener onValueChangeListener;

    public OcrDialog(Context context, String title, List<AttributeBean> attrList, OnValueChangeListener onValueChangeListener) {
        super(context, R.style.Theme_Dialog);
        mContext = context;
        this.title = title;
        this.attrList = attrList;
        this.onValueChangeListener = onValueChangeListener;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.dialog_ocr_form, null);
        setContentView(contentView);
        ViewInjectUtils.getInstance(context).inject(this, contentView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        initUI();
    }


    private void initUI() {
        if (attrList != null) {
            tvTitle.setText(title);
            mAttrAdapter = new BusinessAttrAdapter(mContext, attrList, null);//属性
            mAttrAdapter.setCallBack(new BusinessAttrAdapter.CallBack() {
                @Override
                public void onAttrSet(int position, String value) {
                    // The value is stored in the bean at that position before the listener is
                    // told, so attrList holds the edits even with no listener set.
                    if (attrList != null && attrList.size() > 0) {
                        if (attrList.get(position) != null) {
                            attrList.get(position).value = value;
                            if (onValueChangeListener != null) {
                                onValueChangeListener.valueChanged(position, value);
                            }
                        }
                    }
                }
            });
            mListView.setAdapter(mAttrAdapter);

        }
    }

    @OnClickEvent(ids = {"btnFinish", "btnBack"})
    private void onFinshClick(View view) {
        // Dispatches on view id: Back closes at once, while Finish validates first.
        switch (view.getId()) {
            case R.id.btnBack:
                dialogDismiss();
                break;
            case R.id.btnFinish:
                checkAttrValue();
                break;

        }
    }

    /**
     * The isShowing check lets both paths call this when the dialog may already be gone.
     */
    private void dialogDismiss() {
        if (isShowing()) {
            dismiss();
        }
    }

    private void checkAttrValue() {
        if (mAttrAdapter == null) {
            return;
        }
        // Validation reads the adapter's list, not the field; this local name hides the field
        // inside the method.
        List<AttributeBean> attrList = mAttrAdapter.getAttrList();
        if (attrList == null) {
            return;
        }
        for (int i = 0; i < attrList.size(); i++) {
            AttributeBean attributeBean = attrList.get(i);
            if (TextUtils.isEmpty(attributeBean.getValue())) {
                // The toast uses the application context, and the first empty value ends the check
                // with the dialog still open.
                ToastUtils.textToast(YHSLApplication.getInstance(), R.string.string_transacition_ocr);
                return;
            }
        }
        dialogDismiss();
    }

    public interface OnValueChangeListener {
        void valueChanged(int position, String value);
    }

}
