/*
 * Shows centred toasts through one static Toast that every method reuses, replacing its text,
 * duration or view instead of stacking new toasts. The textToast variants post their work through
 * ThreadUtil. The textToastOnce variants act on the calling thread and drop any toast that comes
 * within 2000 ms of the last one they showed. ImageToast builds a new toast with an icon beside
 * the text. The resource-id overloads resolve the string and delegate, and every path skips a null
 * context or empty text.
 */
package com.elvibex.vcs.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Date;

/**
 * Toast工具类，使用单例，避免多次弹出的问题，使用静态工具类调用
 */
public class ToastUtils {

    /**
     * Shared by every method. It is null until the first toast is shown and is then kept in this
     * static field.
     */
    private static Toast toast = null;
    public static int LENGTH_LONG = Toast.LENGTH_LONG;
    private static int LENGTH_SHORT = Toast.LENGTH_SHORT;

    /**
     * Only textToastOnce reads this; textToast is not throttled.
     */
    private static long MIN_INTERVAL_BETWEEN_TWO_TOAST = 2000; // 两次toast的最小间隔时间ms

    /**
     * Timestamp of the last toast shown by textToastOnce. It stays 0 until then, so the first call
     * always passes the interval check.
     */
    private static long timeOfLastToast = 0;

    /**
     * 显示提示 CharSequence
     */
    public static void textToast(Context context, CharSequence text) {
        if (context != null && !TextUtils.isEmpty("" + text)) {
            textToast(context, text, LENGTH_SHORT);
        }
    }

    /**
     * 显示提示 String
     */
    public static void textToast(Context context, int resid) {
        // A negative id is rejected before the lookup; any other id goes to getString.
        if (context != null && resid >= 0) {
            textToast(context, context.getResources().getString(resid));
        }
    }

    /**
     * 显示提示
     */
    public static void textToast(final Context context, final CharSequence text, final int duration) {

        // Because the work is posted, the toast appears after this method returns, even when it is
        // called from the Handler's thread.
        ThreadUtil.runOnUIThread(new Runnable() {

            @Override
            public void run() {

                if (context != null && !TextUtils.isEmpty("" + text)) {

                    // The first use creates and centres the toast, with the application context
                    // because the static toast outlives the calling screen. Later calls only swap
                    // its text and duration.
                    if (toast == null) {
                        toast = Toast.makeText(context.getApplicationContext(), text, duration);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                    } else {
                        toast.setText(text);
                        toast.setDuration(duration);
                    }
                    toast.show();
                }
            }
        });
    }

    /**
     * 显示提示 String
     */
    public static void textToast(Context context, int resid, int duration) {
        if (context != null && resid >= 0) {
            textToast(context, context.getResources().getString(resid), duration);
        }
    }


    /**
     * 显示提示
     */
    public static void textToastOnce(Context context, CharSequence text,
                                     int duration) {
        if (context != null && !TextUtils.isEmpty("" + text)) {
            // The gap is measured in milliseconds. Calls at 0, 1500 and 2100 ms show only the
            // first and the third, because a skipped call does not move timeOfLastToast.
            long timeOfToast = DateUtils.getTimestampMillis(new Date());
            if ((timeOfToast - timeOfLastToast) >= MIN_INTERVAL_BETWEEN_TWO_TOAST) {
                // 如果当前时间-最近一次弹出的时间>MIN_INTERVAL_BETWEEN_TWO_TOAST，才弹第二次
                timeOfLastToast = timeOfToast;
                if (toast == null) {
                    toast = Toast.makeText(context.getApplicationContext(), text, duration);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                } else {
                    toast.setText(text);
                    toast.setDuration(duration);
                }
                toast.show();
            }
        }
    }

    /**
     * 显示提示
     */
    public static void textToastOnce(Context context, int resid,
                                     int duration) {
        if (context != null && resid >= 0) {
            textToastOnce(context, context.getResources().getString(resid),
                    duration);
        }
    }

    /**
     * 显示提示 CharSequence
     */
    public static void textToastOnce(Context context, CharSequence text) {
        if (context != null && !TextUtils.isEmpty("" + text)) {
            textToastOnce(context, text, LENGTH_SHORT);
        }
    }

    /**
     * 显示提示
     */
    public static void textToastOnce(Context context, int resid) {
        if (context != null && resid >= 0) {
            textToastOnce(context, context.getResources().getString(resid),
                    LENGTH_SHORT);
        }
    }

    /**
     * 显示图片和文字提示
     */
    public static void ImageToast(Context context, int ImageResourceId,
                                  CharSequence text, int duration) {
        if (context != null && !TextUtils.isEmpty("" + text)) {
            // Replaces the shared toast, so later textToast and textToastOnce calls reuse this
            // instance, image view included. It is built on the application context because the
            // static toast outlives the calling screen.
            Context appContext = context.getApplicationContext();
            toast = Toast.makeText(appContext, text, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            // The toast's own view, which holds the text, is placed after the image in a
            // LinearLayout. That layout's default orientation is horizontal, and it becomes the
            // toast's view.
            View toastView = toast.getView();
            ImageView img = new ImageView(appContext);
            img.setImageResource(ImageResourceId);
            LinearLayout ll = new LinearLayout(appContext);
            ll.addView(img);
            ll.addView(toastView);
            toast.setView(ll);
            toast.show();
        }
    }

    /**
     * 显示图片和文字提示
     */
    public static void ImageToast(Context context, int ImageResourceId,
                                  int resid, int duration) {
        // Resolves the string resource and delegates to the CharSequence version. The image id is
        // passed through unchecked.
        if (context != null && resid >= 0) {
            ImageToast(context, ImageResourceId,
                    context.getResources().getString(resid), duration);
        }
    }


}
