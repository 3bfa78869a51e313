/*
 * Process-wide application object that sets up shared services once at startup and hands them out.
 * onCreate publishes the static instance, starts image loading and caches, restores the saved
 * token and user from ACache, opens the greenDAO session, and starts crash reporting, leak
 * detection, the main-thread handler and logging. It also registers a receiver for connectivity
 * changes. Other code reaches this state through getInstance, getHandler, getDaoSession and the
 * public fields.
 */
package com.elvibex.vcs.app;

import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.dao.DaoMaster;
import com.elvibex.vcs.dao.DaoSession;
import com.elvibex.vcs.handler.CrashHandler;
import com.elvibex.vcs.listener.NetStatusReceiver;
import com.elvibex.vcs.manager.CacheManager;
import com.elvibex.vcs.model.UserBean;
import com.elvibex.vcs.model.basicConfig.BasicConfigBean;
import com.squareup.leakcanary.LeakCanary;
import com.tencent.bugly.crashreport.CrashReport;

public class YHSLApplication extends MultiDexApplication {
    private static YHSLApplication instance = null;
    private ACache mACache;
    public String log_tag = YHSLApplication.class.getSimpleName();
    public String token;
    private Handler handler;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here lets classes from
        // secondary dex files load during the setup below.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance works for code called during the steps below; before this it
        // returns null.
        instance = this;
        Fresco.initialize(this);
        Context mContext = getApplicationContext();
        CacheManager.getInstance().init(mContext);
        mACache = ACache.get(mContext);
        String cachedToken = mACache.getAsString("token");
        // An empty or missing cached token is ignored, leaving token null.
        if (!TextUtils.isEmpty(cachedToken)) {
            token = cachedToken;
        }
        userBean = (UserBean) mACache.getAsObject("user");
        initDB();
        initBugly();
        initLeakCanary();
        initHandler();
        initOutLogger();
        initStetho();
        registerReceiver(new NetStatusReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public BasicConfigBean mBasicConfigBean;
    public UserBean userBean;

    private void initStetho() {
    }

    private void initOutLogger() {
        Logger.init(log_tag)
                .methodCount(5)
                .methodOffset(5)
                .logLevel(LogLevel.FULL);
    }


    private void initHandler() {
        // Created during onCreate on the main thread, so the handler posts to the main looper.
        handler = new Handler();
    }

    private void initBugly() {
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    public Handler getHandler() {
        return handler;
    }

    private void initCrash() {
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
    }

    public static YHSLApplication getInstance() {
        return instance;
    }

    private void initDB() {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "yuan_he_yun-db", null);
        // Opens or creates the database synchronously on the calling thread; daoSession stays null
        // until this runs.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public DaoSession daoSession;

    public DaoSession getDaoSession() {
        return daoSession;
    }


    private void initLeakCanary() {
        LeakCanary.install(this);
    }
}
