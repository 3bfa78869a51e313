/*
 * Builds a themed, cancelable dialog from a generic layout whose title, message, text input and up
 * to three buttons are configured through chained setters. The constructor inflates the layout and
 * runs the injector over it, and every setter uses the annotated view fields that injection fills,
 * since this class never assigns them. setButton reveals the button bar and the chosen button and
 * stores its listener; onButtonClick, annotated for the three button ids, later hands the click to
 * that listener. Clicking a button that has no listener does nothing.
 */
package com.elvibex.vcs.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvibex.vcs.R;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;
import com.elvibex.vcs.widget.HandyTextView;

public class BaseDialog extends Dialog {

    @BindViewById
    private EditText etInput;
    @BindViewById
    private HandyTextView tvTitle;
    @BindViewById
    private HandyTextView tvMessage;
    @BindViewById
    private LinearLayout lnlBottom;
    @BindViewById
    private Button btnNegative;
    @BindViewById
    private Button btnNeutral;
    @BindViewById
    private Button btnPositive;

    /**
     * Returned by every setter so calls can be chained; the constructor points it at this dialog.
     */
    private BaseDialog mBaseDialog;

    /**
     * One listener per button, each null until setButton stores one.
     */
    private DialogInterface.OnClickListener btnNegativeOnClickListener;
    private DialogInterface.OnClickListener btnNeutralOnClickListener;
    private DialogInterface.OnClickListener btnPositiveOnClickListener;

    public BaseDialog(Context context) {
        super(context, R.style.Theme_Dialog);
        View contentView = View.inflate(context, R.layout.dialog_generic, null);
        // Injection has to happen before any setter runs, because the view fields are only ever
        // read here.
        ViewInjectUtils.getInstance(context).inject(this, contentView);
        setContentView(contentView);
        // Back press and a touch outside both close the dialog without calling any button
        // listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        mBaseDialog = this;
    }

    public BaseDialog create(Context context) {
        this.mBaseDialog = new BaseDialog(context);
        return mBaseDialog;
    }

    public BaseDialog setTitleText(String text) {
        tvTitle.setText(text);
        return mBaseDialog;
    }

    public BaseDialog setTitleText(int text) {
        tvTitle.setText(text);
        return mBaseDialog;
    }

    public BaseDialog setMessage(String text) {
        tvMessage.setText(text);
        return mBaseDialog;
    }

    public BaseDialog setMessage(int text) {
        tvMessage.setText(text);
        return mBaseDialog;
    }

    public BaseDialog setInputHint(String hint) {
        // Each input setter also reveals the input field; displayInput(false) hides it again.
        etInput.setVisibility(View.VISIBLE);
        etInput.setHint(hint);
        return mBaseDialog;
    }

    public BaseDialog setInputInputType(int type) {
        etInput.setVisibility(View.VISIBLE);
        etInput.setInputType(type);
        return mBaseDialog;
    }

    public BaseDialog setInputText(String text) {
        etInput.setVisibility(View.VISIBLE);
        etInput.setText(text);
        return mBaseDialog;
    }

    public String getInputText() {
        // Reads the field whether or not it is visible.
        return etInput.getText().toString();
    }

    public BaseDialog displayTitle(boolean isShown) {
        tvTitle.setVisibility(isShown ? View.VISIBLE : View.GONE);
        return mBaseDialog;
    }

    public BaseDialog displayInput(boolean isShown) {
        etInput.setVisibility(isShown ? View.VISIBLE : View.GONE);
        return mBaseDialog;
    }

    // whichButton: 0 = negative, 1 = neutral, 2 = positive
    public BaseDialog setButton(int whichButton, String text, final DialogInterface.OnClickListener listener) {
        // The bar is shown for any value, so a value outside 0 to 2 reveals the bar but no button
        // and stores no listener.
        lnlBottom.setVisibility(View.VISIBLE);
        switch (whichButton) {
            case 0:
                this.btnNegative.setVisibility(View.VISIBLE);
                this.btnNegative.setText(text);
                this.btnNegativeOnClickListener = listener;
                break;
            case 1:
                this.btnNeutral.setVisibility(View.VISIBLE);
                this.btnNeutral.setText(text);
                this.btnNeutralOnClickListener = listener;
                break;
            case 2:
                this.btnPositive.setVisibility(View.VISIBLE);
                this.btnPositive.setText(text);
                this.btnPositiveOnClickListener = listener;
                break;

            default:
                break;
        }
        return mBaseDialog;
    }

    /**
     * Same as the String overload but takes the label from a string resource.
     */
    public BaseDialog setButton(int whichButton, int resId, final DialogInterface.OnClickListener listener) {
        lnlBottom.setVisibility(View.VISIBLE);
        switch (whichButton) {
            case 0:
                this.btnNegative.setVisibility(View.VISIBLE);
                this.btnNegative.setText(resId);
                this.btnNegativeOnClickListener = listener;
                break;
            case 1:
                this.btnNeutral.setVisibility(View.VISIBLE);
                this.btnNeutral.setText(resId);
                this.btnNeutralOnClickListener = listener;
                break;
            case 2:
                this.btnPositive.setVisibility(View.VISIBLE);
                this.btnPositive.setText(resId);
                this.btnPositiveOnClickListener = listener;
                break;

            default:
                break;
        }
        return mBaseDialog;
    }

    /**
     * Uses the same 0 to 2 numbering as setButton; other values change nothing.
     */
    public BaseDialog setBtnBackground(int whichButton, int background) {
        switch (whichButton) {
            case 0:
                this.btnNegative.setBackgroundResource(background);
                break;
            case 1:
                this.btnNeutral.setBackgroundResource(background);
                break;
            case 2:
                this.btnPositive.setBackgroundResource(background);
                break;
            default:
                break;
        }
        return mBaseDialog;
    }

    /**
     * Applies one background to all three buttons, shown or not.
     */
    public BaseDialog setBtnBackground(int background) {
        this.btnNegative.setBackgroundResource(background);
        this.btnNeutral.setBackgroundResource(background);
        this.btnPositive.setBackgroundResource(background);
        return mBaseDialog;
    }

    @OnClickEvent(ids = {"btnNegative", "btnNeutral", "btnPositive"})
    public void onButtonClick(View v) {
        // Dispatch is by view id, so a click from any other view calls no listener.
        int id = v.getId();
        if (id == R.id.btnNegative) {
            if (this.btnNegativeOnClickListener != null) {
                // Every listener receives 0 as its which argument whatever the button, so a
                // listener shared between buttons cannot tell them apart by it; the dialog is not
                // dismissed here, so listeners dismiss it themselves.
                this.btnNegativeOnClickListener.onClick(mBaseDialog, 0);
            }
        } else if (id == R.id.btnNeutral) {
            if (this.btnNeutralOnClickListener != null) {
                this.btnNeutralOnClickListener.onClick(mBaseDialog, 0);
            }
        } else if (id == R.id.btnPositive) {
            if (this.btnPositiveOnClickListener != null) {
                this.btnPositiveOnClickListener.onClick(mBaseDialog, 0);
            }
        }
    }
}
