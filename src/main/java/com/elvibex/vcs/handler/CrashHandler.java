/*
 * Once init has run, it becomes the process-wide default uncaught-exception handler. On a crash it
 * first writes a report, then passes the exception to the handler it replaced, so the usual crash
 * handling still follows. init has to run before any crash, because saveCrashInfo reads mContext.
 */
package com.elvibex.vcs.handler;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of an uncaught exception, with the device and app version, to a file
 * under the app's files dir ("crash"), then hands the exception on to the handler that was
 * installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context keeps this singleton from holding on to an Activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // This is read before the next line installs this handler. A second init would read this
        // instance back and make uncaughtException call itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Any failure while saving, including one from getPackageInfo, is only logged, so the
            // exception still reaches mDefaultHandler.
            saveCrashInfo(thread, ex);
        } catch (Throwable e) {
            Log.e(TAG, "can't save crash info", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // dir is used then.
        File dir = mContext.getExternalFilesDir("crash");
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), "crash");
        }
        // When the folder can't be created, no report is written.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // The name changes only once per second. FileWriter truncates, so a second crash within
        // the same second replaces the first report.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".log")));
        try {
            String version = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName;
            writer.println("version: " + version);
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", SDK " + Build.VERSION.SDK_INT);
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } finally {
            writer.close();
        }
        Log.e(TAG, "uncaught exception", ex);
    }
}
