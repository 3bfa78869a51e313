/*
 * Drop-down menu offering save and submit actions. It inflates its own layout and fills annotated
 * click handlers from it. A click reports OPTION_SAVE or OPTION_SUBMIT to the CallBack and then
 * closes the popup.
 */
package com.elvibex.vcs.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.elvibex.vcs.R;
import com.elvibex.vcs.utils.UIHelper;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

public class IndexMenuPopup extends PopupWindow {
    private Activity mActivity;
    public static final int OPTION_SAVE = 1;
    public static final int OPTION_SUBMIT = 2;
    private CallBack mCallBack;

    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public interface CallBack{
        public void onOptionSeclected(int option);
    }

    public IndexMenuPopup(Activity context) {
        super();
        mActivity = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_index_menu_more, null);
        setContentView(contentView);
        // Injection runs after setContentView, so the btnSave and btnSubmit handlers are bound to
        // the views this popup actually shows.
        ViewInjectUtils.getInstance(context).inject(this, contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        // The popup gets a fully transparent background drawable, so that together with
        // outside-touchable it can be dismissed by tapping outside, without showing any visible
        // backdrop.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setAnimationStyle(R.style.Index_Popup_Anim);
    }

    /**
     * Acts as a toggle: the same call opens the popup under the anchor when hidden and closes it
     * when shown.
     */
    public void show(View view) {
        if (!isShowing()) {
            showAsDropDown(view, UIHelper.getScreenWidth(mActivity), 1);
        } else {
            dismiss();
        }
    }

    @OnClickEvent(ids = {"btnSave", "btnSubmit"})
    public void onClickEvent(View v) {
        if (null != mCallBack) {
            switch (v.getId()) {
                case R.id.btnSave:
                    mCallBack.onOptionSeclected(OPTION_SAVE);
                    break;
                case R.id.btnSubmit:
                    mCallBack.onOptionSeclected(OPTION_SUBMIT);
                    break;
            }

            // The popup closes only when a callback is set; with no callback, clicks leave it
            // open.
            dismiss();
        }
    }
}
