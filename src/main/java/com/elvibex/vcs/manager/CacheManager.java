/*
 * Lazily creates one shared instance that measures and clears the app's cached data, using the
 * context stored by init. calculateCacheSize adds up the folder sizes of internal files and cache,
 * and on newer SDKs also the external cache and a library cache folder on the SD card, then
 * formats the total. clear runs clearAppCache on an IO thread through an Rx Observable and
 * delivers "Complete!" on the main thread. init must run before either method, because both read
 * the stored context.
 */
package com.elvibex.vcs.manager;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.kymjs.kjframe.Core;
import org.kymjs.kjframe.utils.FileUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CacheManager {
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CacheManager mInstance = null;
    private Context mContext;

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        if (null == mInstance) {
            synchronized (CacheManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance.
                if (null == mInstance) {
                    mInstance = new CacheManager();
                }
            }
        }
        return mInstance;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * The result stays "0KB" when the total is zero; if a size lookup throws, the trace is printed
     * and whatever was summed before the failure is formatted.
     */
    public String calculateCacheSize() {
        String cacheSize = "0KB";
        File filesDir = mContext.getFilesDir();
        File cacheDir = mContext.getCacheDir();

        long fileSize = 0;
        try {
            fileSize += DataCleanManager.getFolderSize(filesDir);
            fileSize += DataCleanManager.getFolderSize(cacheDir);
            // The external cache and the SD-card folder are only counted when SDK_INT is at least
            // FROYO (API 8).
            if (CacheManager.isMethodsCompat(Build.VERSION_CODES.FROYO)) {
                File externalCacheDir = MethodsCompat.getExternalCacheDir(mContext);
                fileSize += DataCleanManager.getFolderSize(externalCacheDir);
                fileSize += DataCleanManager.getFolderSize(new File(
                        FileUtils.getSDCardPath() + File.separator
                                + "KJLibrary/cache"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileSize > 0) {
            cacheSize = DataCleanManager.getFormatSize(fileSize);
        }
        return cacheSize;
    }

    public static boolean isMethodsCompat(int versionCode) {
        //获取当前系统SDK版本
        return Build.VERSION.SDK_INT >= versionCode;
    }

    /**
     * The filepath varargs go straight to DataCleanManager, and the observable below passes none;
     * the KJBitmap cache is cleared as well.
     */
    public String clearAppCache(String... filepath) {
        DataCleanManager.cleanApplicationData(mContext, filepath);
        Core.getKJBitmap().cleanCache();
        return "Complete!";
    }

    /**
     * Built once as a field, but clearAppCache only runs when someone subscribes, so each
     * subscription repeats the clearing on Schedulers.io() and delivers the result on the Android
     * main thread.
     */
    private Observable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
        @Override
        public void call(Subscriber<? super String> subscriber) {
            subscriber.onNext(clearAppCache());
            subscriber.onCompleted();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * Each call starts a fresh clearing run; the subscriber gets onNext("Complete!") and then
     * onCompleted on the main thread.
     */
    public void clear(Subscriber<String> mSubscriber) {
        observable.subscribe(mSubscriber);
    }
}
