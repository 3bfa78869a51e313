/*
 * Shows a MustacheBase's entries in a centered list dialog and reports the chosen keys and values
 * to an OnMustacheDataPickedListener. getInstance puts every setting in the arguments Bundle.
 * onCreateView styles the window and injects the views, onViewCreated reads the arguments and
 * builds the adapter, and onStart sizes the window. Picks come from the adapter callback (single
 * select or a key-less entry) or from the Done button (multi select). Both paths run through
 * onDataPicked, which joins the selection into strings, dismisses and notifies the listener.
 */
package com.elvibex.vcs.mustache.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elvibex.vcs.R;
import com.elvibex.vcs.mustache.MustacheBase;
import com.elvibex.vcs.mustache.adapter.MustacheDataAdapter;
import com.elvibex.vcs.mustache.listener.OnMustacheDataPickedListener;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;
import com.elvibex.vcs.widget.CustomToolBar;

import java.util.Map;
import java.util.Set;

public class MustacheDataPickDialog extends DialogFragment implements CustomToolBar.OnMenuClickListener {

    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_IS_CAN_CANCEL = "arg_is_can_cancel";
    public static final String ARG_IS_MULTI_SELECT = "arg_is_multi_select";
    public static final String ARG_SELECTED_KEYS = "arg_selected_keys";
    public static final String ARG_MUSTACHE_DATA = "arg_mustache_data";

    /**
     * Assigned by the caller and not kept in the arguments Bundle, so while it is null every pick
     * is dropped without notice.
     */
    public OnMustacheDataPickedListener mOnMustacheDataPickedListener;

    @BindViewById
    private RecyclerView rvDataList;
    @BindViewById
    private Button btnDone;
    @BindViewById
    private CustomToolBar mCustomToolBar;
    @BindViewById
    private LinearLayout mContainerView;
    private Context mContext;

    private MustacheDataAdapter mMustacheDataAdapter;

    private MustacheBase mMustacheBase;

    private String title;

    private boolean isMultiSelect = false;

    private String selectedKeys;

    /**
     * Public, but overwritten from ARG_IS_CAN_CANCEL in onViewCreated; when true, onDataPicked
     * also accepts an empty selection.
     */
    public boolean isCancelable;

    /**
     * Settings are only stored here; onViewCreated reads them back, so they reach the toolbar and
     * adapter only after the view is created.
     */
    public static MustacheDataPickDialog getInstance(MustacheBase mustacheBase, String title
            , boolean isCancelable, boolean isMultiSelect, String selectedKeys) {
        MustacheDataPickDialog mMustacheDataPickDialog = new MustacheDataPickDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_MUSTACHE_DATA, mustacheBase);
        bundle.putString(ARG_TITLE, title);
        bundle.putBoolean(ARG_IS_CAN_CANCEL, isCancelable);
        bundle.putBoolean(ARG_IS_MULTI_SELECT, isMultiSelect);
        bundle.putString(ARG_SELECTED_KEYS, selectedKeys);
        mMustacheDataPickDialog.setArguments(bundle);
        return mMustacheDataPickDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The fields are read from the arguments only in onViewCreated, so the flag is read here.
        if(getArguments() != null && getArguments().getBoolean(ARG_IS_MULTI_SELECT)){
            // A multi-select dialog ignores taps outside its window, so toggled choices are only
            // closed out by Done or the home button.
            getDialog().setCanceledOnTouchOutside(false);
        }
        View view = inflater.inflate(R.layout.dialog_mustache_choose,container);
        // Binds the annotated view fields and click handlers against the inflated layout;
        // onViewCreated uses these fields and needs this to have run.
        ViewInjectUtils.getInstance(mContext).inject(this,view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            mMustacheBase = (MustacheBase) getArguments().getSerializable(ARG_MUSTACHE_DATA);
            title = getArguments().getString(ARG_TITLE);
            isMultiSelect = getArguments().getBoolean(ARG_IS_MULTI_SELECT);
            selectedKeys = getArguments().getString(ARG_SELECTED_KEYS);
            isCancelable = getArguments().getBoolean(ARG_IS_CAN_CANCEL);
        }
        mCustomToolBar.setOnMenuClickListener(this);
        mCustomToolBar.setTitle(title);
        // Single select finishes on the row click itself, so Done is hidden and the container's
        // padding is replaced by a 50-pixel bottom margin.
        if (!isMultiSelect) {
            btnDone.setVisibility(View.GONE);
            mContainerView.setPadding(0, 0, 0, 0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainerView.getLayoutParams();
            params.setMargins(0, 0, 0, 50);
            mContainerView.setLayoutParams(params);
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvDataList.setLayoutManager(mLayoutManager);

        // Must come after the arguments are read, because the adapter seeds its selection from
        // mMustacheBase and selectedKeys in its constructor.
        mMustacheDataAdapter = new MustacheDataAdapter(mContext, mMustacheBase, isMultiSelect, selectedKeys);
        mMustacheDataAdapter.mOnRadioDataPickedListener = new MustacheDataAdapter.OnRadioDataPickedListener() {
            @Override
            public void onRadioDataPicked(Set<Map.Entry<String, String>> selectDataSet) {
                // An empty set, as when a key-less entry is clicked before anything is chosen,
                // dismisses without notifying the listener.
                if (selectDataSet != null && selectDataSet.size() > 0) {
                    onDataPicked();
                } else {
                    dismiss();
                }
            }
        };
        rvDataList.setAdapter(mMustacheDataAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Runs after super.onStart so the shown window becomes full width, content height and
            // centered.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }
    }

    @OnClickEvent(ids = "btnDone")
    public void onClickEvent(View view) {
        if (view.getId() == R.id.btnDone) {
            onDataPicked();
        }
    }

    /**
     * Dismisses and calls back(); used by the home button and also right after a successful
     * onMustacheDataPicked.
     */
    private void clearSelected() {
        dismiss();
        if (mOnMustacheDataPickedListener!=null){
            mOnMustacheDataPickedListener.back();
        }
    }

    private void onDataPicked() {
        // 拼装选择的数据
        Set<Map.Entry<String, String>> selectDataSet = mMustacheDataAdapter.getSelectDataSet();
        // With an empty selection on a non-cancelable dialog nothing happens and the dialog stays
        // open; a cancelable one reports two empty strings.
        if (isCancelable || (selectDataSet != null && selectDataSet.size() != 0)) {
            String selectKeys = "";
            String selectValues = "";
            // For entries ("a", "Red") and ("b", "Blue") this builds "a,b," and "Red, Blue, ", and
            // the trims below turn them into "a,b" and "Red, Blue".
            for (Map.Entry<String, String> entry : selectDataSet) {
                selectKeys += entry.getKey() + ",";
                selectValues += entry.getValue() + ", ";
            }

            // 去掉最后多余的","
            if (selectKeys.endsWith(",")) {
                selectKeys = selectKeys.substring(0, selectKeys.length() - 1);
            }
            if (selectValues.endsWith(", ")) {
                selectValues = selectValues.substring(0, selectValues.length() - 2);
            }
            // The listener gets the adapter's set and both strings; clearSelected then dismisses
            // again and calls back(), so a successful pick fires both callbacks in that order.
            dismiss();
            if (mOnMustacheDataPickedListener != null) {
                mOnMustacheDataPickedListener.onMustacheDataPicked(selectDataSet, selectKeys, selectValues);
            }
            clearSelected();
        }
    }

    @Override
    public void onTextPitchClick() {

    }

    @Override
    public void onImagePitchClick() {

    }

    @Override
    public void onHomeClick() {
        // Leaves without reporting a selection; the listener only gets back().
        clearSelected();
    }

    @Override
    public void onImagePitchTwoClick() {

    }
}
