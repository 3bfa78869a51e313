/*
 * Pages through photos full screen as a DialogFragment. newInstance packs a start index and the
 * photo list into arguments, onAttach reads them back, and onViewCreated builds the adapter and
 * pager from them. index follows the visible page and is the position the delete flow removes,
 * while the title shows the position as "n/total". A tap on the pager closes the dialog, the
 * adapter can close it through its Runnable, and deleting the last photo closes it too.
 * OnDeleteCallBack reports each removed photo to the owner.
 */
package com.elvibex.vcs.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.adapter.GalleryFullScreenAdapter;
import com.elvibex.vcs.app.BaseDialog;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;
import com.elvibex.vcs.widget.MutipleTouchViewPager;

import java.io.Serializable;
import java.util.List;

public class GalleryDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    public static final String ARG_INDEX = "index";
    public static final String ARG_PHOTO_LIST = "photo_list";

    @BindViewById
    private MutipleTouchViewPager mViewPager;
    @BindViewById
    private TextView tvTitle;
    @BindViewById
    private TextView btnDelete;
    /**
     * Zero-based position of the shown photo. It starts from the argument, then follows page
     * selection and deletions.
     */
    private int index;
    /**
     * X of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a swipe.
     */
    private float lastX = 0.0f;
    private List<PhotoBean> pictureBeans;
    private OnDeleteCallBack onDeleteCallBack;

    public void setOnDeleteCallBack(OnDeleteCallBack onDeleteCallBack) {
        this.onDeleteCallBack = onDeleteCallBack;
    }

    public static GalleryDialog newInstance(int index, List<PhotoBean> listPictures) {
        GalleryDialog fragment = new GalleryDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        // The cast needs the caller's list to be Serializable, such as an ArrayList, or it throws
        // ClassCastException here.
        args.putSerializable(ARG_PHOTO_LIST, (Serializable) listPictures);
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getArguments() is dereferenced without a check, so the fragment must come from
        // newInstance. A missing index falls back to 0.
        index = getArguments().getInt(ARG_INDEX, 0);
        pictureBeans = (List<PhotoBean>) getArguments().getSerializable(ARG_PHOTO_LIST);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_gallery, container);
        ViewInjectUtils.getInstance(getContext()).inject(this,view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        tvTitle.setVisibility(View.VISIBLE);

        // The Runnable lets the adapter close the whole dialog.
        galleryFullScreenAdapter = new GalleryFullScreenAdapter(getActivity(),pictureBeans, new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });

        mViewPager.setAdapter(galleryFullScreenAdapter);
        mViewPager.setPageMargin(0);
        // The start page is set before the listener is added at the end, so this jump does not
        // reach onPageSelected and the title is filled by hand below.
        mViewPager.setCurrentItem(index);
        mViewPager.setOffscreenPageLimit(1);
        // For a single photo the title keeps its layout text. With index 2 of 5 photos it shows
        // "3/5".
        if (pictureBeans.size() > 1) {
            tvTitle.setText("" + (index + 1) + "/" + pictureBeans.size() + "");
        }
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setOnTouchListener(this);
    }
    private GalleryFullScreenAdapter galleryFullScreenAdapter;
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Converts to one-based: position 0 of 4 shows "1/4".
        tvTitle.setText("" + (position + 1) + "/" + pictureBeans.size() + "");
        index = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Less than 10 px of horizontal travel between down and up counts as a tap and
                // closes the dialog. A 40 px swipe does not.
                if (Math.abs(lastX - event.getX()) < 10) {
                    dismiss();
                }
                break;
            default:
                break;
        }
        // Returning false leaves the event to the ViewPager, so swiping still works.
        return false;
    }


    public interface OnDeleteCallBack {
        void onDeleted(PhotoBean photoBean);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        System.gc();
    }

    @OnClickEvent(ids = "btnDelete")
    public void onDeleteBtnClick(View view) {
        // Confirmation is asked only when the list is non-empty and index is inside it.
        if (pictureBeans != null && pictureBeans.size() > 0 && index < pictureBeans.size()) {
            new BaseDialog(getActivity()).setTitleText(R.string.tips_title)
                    .setMessage(R.string.photo_tips_delete)
                    .setButton(0, R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                    })
                    .setButton(2, R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the OK button (slot 2) deletes. Cancel just closes the
                            // confirmation.
                            doDelete();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private void doDelete() {
        // The removed bean is kept so it can be reported after the list and views are updated.
        final PhotoBean photoBean = pictureBeans.get(index);
        pictureBeans.remove(index);
        if (pictureBeans.size() > 0) {
            // Deleting the last page moves index back. With 3 photos at index 2, removal leaves 2,
            // index becomes 1, and the title reads "2/2".
            if (index >= pictureBeans.size()) {
                index = pictureBeans.size() - 1;
            }
            tvTitle.setText("" + (index + 1) + "/" + pictureBeans.size() + "");
            galleryFullScreenAdapter.notifyDataSetChanged();
        } else {
            // With no photos left the gallery closes, and the callback below still fires.
            dismiss();
        }
        if (onDeleteCallBack != null) {
            onDeleteCallBack.onDeleted(photoBean);
        }

    }
}
