package com.elvibex.vcs.db;

import android.util.Log;

import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.dao.VideoBeanDao;

import java.util.List;

/**
 * Local storage of the videos of transactions.
 */
public class VideoRepository {

    private static VideoBeanDao getDao() {
        return YHSLApplication.getInstance().getDaoSession().getVideoBeanDao();
    }

    /**
     * Inserts the bean, or replaces the row with its id, and sets the id on the bean. Returns the
     * row id, or -1 when the write fails.
     */
    public static long insertOrUpdate(VideoBean videoBean) {
        try {
            return getDao().insertOrReplace(videoBean);
        } catch (Exception e) {
            Log.e("VideoRepository", "insertOrUpdate failed", e);
            return -1;
        }
    }

    /**
     * The videos of a transaction in the order they were stored. Never null.
     */
    public static List<VideoBean> getByTransactionId(Long transactionId) {
        return getDao().queryBuilder()
                .where(VideoBeanDao.Properties.TransactionId.eq(transactionId))
                .orderAsc(VideoBeanDao.Properties.Id)
                .list();
    }

    /**
     * The videos of one type ("ORIGINAL", "EDITED", ...) of a transaction. Never null.
     */
    public static List<VideoBean> getByTransactionId(Long transactionId, String type) {
        return getDao().queryBuilder()
                .where(VideoBeanDao.Properties.TransactionId.eq(transactionId),
                        VideoBeanDao.Properties.Type.eq(type))
                .orderAsc(VideoBeanDao.Properties.Id)
                .list();
    }

    public static void deleteById(Long id) {
        getDao().deleteByKey(id);
    }

    public static void deleteByTransactionId(Long transactionId) {
        getDao().deleteInTx(getByTransactionId(transactionId));
    }
}
