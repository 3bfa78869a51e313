/*
 * Turns a close-system-dialogs broadcast into one of three listener callbacks, chosen by the
 * "reason" extra. The listener lives in one field set through setListener, and until it is set
 * every broadcast is dropped.
 */
package com.elvibex.vcs.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_CLOSE_SYSTEM_DIALOGS and tells the listener why the system dialogs closed:
 * the home key, the recent-apps key (a long press on home) or the screen lock.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_LOCK = "lock";

    private OnHomeEventListener mListener;

    public void setListener(OnHomeEventListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is checked first, so a receiver registered before setListener does nothing;
        // broadcasts with any other action are ignored as well.
        if (mListener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        // A missing extra gives null, which equals none of the three reasons, so no callback runs;
        // any other reason text also falls through silently.
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            mListener.onHomeClick();
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            mListener.onHomeLongClick();
        } else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
            mListener.onScreenLocked();
        }
    }

    public interface OnHomeEventListener {
        void onHomeClick();

        void onHomeLongClick();

        void onScreenLocked();
    }
}
