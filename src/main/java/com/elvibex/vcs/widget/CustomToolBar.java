/*
 * Compound toolbar that inflates a fixed top-bar layout with a home icon, back text, title, a text
 * button and two image buttons, and fills its annotated fields from that layout. The constructor
 * path styles those views from XML attributes and applies a bitmask that shows or hides each one.
 * Setters change text, images and visibility later on. Clicks on the five buttons come in through
 * one annotated handler and go to an optional OnMenuClickListener, which stays null until
 * setOnMenuClickListener is called.
 */
package com.elvibex.vcs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;
import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

/**
 * The view fields are only filled by the inject call in init, so every setter here depends on init
 * having run first, which all three constructors ensure.
 */
public class CustomToolBar extends LinearLayout {

    @BindViewById
    private LinearLayout lnlTopBar;
    @BindViewById
    private TextView tvTitle;
    @BindViewById
    private TextView tvBack;
    @BindViewById
    private ImageView ivHome;
    @BindViewById
    private ImageView ivMyPitch;
    @BindViewById
    private ImageView ivMyPitch2;
    @BindViewById
    private TextView tvMyPitch;
    private Context mContext;
    private View contentView;

    private OnMenuClickListener mListener;
    /**
     * Each flag is a distinct power of two, so a mask can combine them by adding or OR-ing; for
     * example HOME + TITLE = 5 shows only the home icon and the title.
     */
    public static final int HOME = 1;
    public static final int TEXT_BACK = 2;
    public static final int TITLE = 4;
    public static final int TEXT_PITCH = 8;
    public static final int IMAGE_PITCH = 16;
    public static final int IMAGE_PITCH_TWO = 32;

    /**
     * The default mask adds all six flags, 1+2+4+8+16+32 = 63, so every control is visible unless
     * the XML attribute says otherwise.
     */
    private int display = HOME + TEXT_BACK + TITLE + TEXT_PITCH + IMAGE_PITCH + IMAGE_PITCH_TWO;

    /**
     * 注册一个menu按钮的点击监听
     * @param l
     */
    public void setOnMenuClickListener(OnMenuClickListener l) {
        mListener = l;
    }

    public interface OnMenuClickListener{
        /**
         * home或back按钮的点击
         */
        public void onHomeClick();
        /**
         * 文字按钮的点击
         */
        public void onTextPitchClick();
        /**
         * 图片按钮的点击
         */
        public void onImagePitchClick();
        /**
         * 第二个图片按钮的点击
         */
        public void onImagePitchTwoClick();
    }

    public CustomToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }
    public CustomToolBar(Context context) {
        this(context, null);
    }
    public CustomToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        // The layout is inflated with no parent, and the match-parent params are supplied when it
        // is added below.
        contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_top_bar, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Injection has to happen before the attribute block, because every line after the
        // TypedArray is obtained dereferences the injected fields.
        ViewInjectUtils.getInstance(mContext).inject(this, contentView);
        addView(contentView, params);

        // 属性按R.styleable.CustomToolBar中的下标读取
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomToolBar);
        // Every color attribute falls back to white when unset, while unset text and drawable
        // attributes leave whatever the layout already defines.
        int color = ta.getColor(0, Color.WHITE);
        lnlTopBar.setBackgroundColor(color);

        Drawable drawable = ta.getDrawable(1);
        if (null != drawable) ivHome.setImageDrawable(drawable);
        String string = ta.getString(4);
        if (!TextUtils.isEmpty(string)) tvTitle.setText(string);
        color = ta.getColor(5, Color.WHITE);
        tvTitle.setTextColor(color);
        string = ta.getString(2);
        if (!TextUtils.isEmpty(string)) tvBack.setText(string);
        color = ta.getColor(3, Color.WHITE);
        tvBack.setTextColor(color);

        string = ta.getString(6);
        if (!TextUtils.isEmpty(string)) tvMyPitch.setText(string);
        color = ta.getColor(7, Color.WHITE);
        tvMyPitch.setTextColor(color);
        drawable = ta.getDrawable(8);
        if (null != drawable) ivMyPitch.setImageDrawable(drawable);
        drawable = ta.getDrawable(9);
        if (null != drawable) ivMyPitch2.setImageDrawable(drawable);

        // If the XML gives no mask, the all-visible default 63 is used.
        int menuDisplay = ta.getInt(10, display);
        displayMenu(menuDisplay);

        // The TypedArray goes back to the pool only after the last read; reading from it after
        // recycle is not allowed.
        ta.recycle();
    }

    /**
     * 设置控件显示/隐藏
     *
     * @param display 显示的控件的组合
     */
    public void displayMenu(int display) {
        // Each bit is tested on its own, so a cleared bit sets that view to GONE and frees its
        // space; for example a mask of 6 shows only the back text and the title.
        if ((display & HOME) > 0) {
            ivHome.setVisibility(View.VISIBLE);
        } else {
            ivHome.setVisibility(View.GONE);
        }

        if ((display & TEXT_BACK) > 0) {
            tvBack.setVisibility(View.VISIBLE);
        } else {
            tvBack.setVisibility(View.GONE);
        }

        if ((display & TITLE) > 0) {
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if ((display & TEXT_PITCH) > 0) {
            tvMyPitch.setVisibility(View.VISIBLE);
        } else {
            tvMyPitch.setVisibility(View.GONE);
        }

        if ((display & IMAGE_PITCH) > 0) {
            ivMyPitch.setVisibility(View.VISIBLE);
        } else {
            ivMyPitch.setVisibility(View.GONE);
        }

        if ((display & IMAGE_PITCH_TWO) > 0) {
            ivMyPitch2.setVisibility(View.VISIBLE);
        } else {
            ivMyPitch2.setVisibility(View.GONE);
        }
    }

    /**
     * Overridden so the color goes onto the inner bar rather than onto this outer layout, matching
     * how init applies the XML color.
     */
    @Override
    public void setBackgroundColor(int color) {
        lnlTopBar.setBackgroundColor(color);
    }

    /**
     * Takes a drawable resource id.
     */
    public void setBackgroundResouce(int resId) {
        lnlTopBar.setBackgroundResource(resId);
    }

    public void setHomeIndicator(int resId) {
        ivHome.setImageResource(resId);
    }

    /**
     * Unlike displayMenu, hiding here uses INVISIBLE, so the view keeps its space in the layout.
     */
    public void displayTextBack(boolean isShown) {
        tvBack.setVisibility( (isShown ? View.VISIBLE : View.INVISIBLE) );
    }
    public void setBackText(String text) {
        tvBack.setText(text);
    }
    public void setBackText(int resId) {
        tvBack.setText(resId);
    }
    public void setTitle(String text) {
        tvTitle.setText(text);
    }
    public void setTitle(int resId) {
        tvTitle.setText(resId);
    }
    public void setTitle(SpannableStringBuilder text) {
        tvTitle.setText(text);
    }

    public void setTextPitch(String text) {
        tvMyPitch.setText(text);
    }

    /**
     * The int is passed to TextView.setText(int), so it must be a string resource id, not a number
     * to display.
     */
    public void setTextPitch(int text) {
        tvMyPitch.setText(text);
    }

    public void setImagePitch(int resId) {
        ivMyPitch.setImageResource(resId);
    }

    public void displayTextPitch(boolean isShown) {
        tvMyPitch.setVisibility( (isShown ? View.VISIBLE : View.INVISIBLE) );
    }

    public void displayImagePitch(boolean isShown) {
        ivMyPitch.setVisibility( (isShown ? View.VISIBLE : View.INVISIBLE) );
    }

    /**
     * Both the home icon and the back text go to onHomeClick, and a click made before any listener
     * is set does nothing.
     */
    @OnClickEvent(ids = {"ivHome", "tvBack", "tvMyPitch", "ivMyPitch", "ivMyPitch2"})
    public void onMenuClickEvent(View v){
        if(mListener != null){
            switch (v.getId()){
                case R.id.ivHome:
                case R.id.tvBack:
                    mListener.onHomeClick();
                    break;
                case R.id.tvMyPitch:
                    mListener.onTextPitchClick();
                    break;
                case R.id.ivMyPitch:
                    mListener.onImagePitchClick();
                    break;
                case R.id.ivMyPitch2:
                    mListener.onImagePitchTwoClick();
                    break;
                default:
                    break;
            }
        }
    }
}
