package com.elvibex.vcs.db;

import android.util.Log;

import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.dao.PhotoBeanDao;

import java.util.List;

/**
 * Local storage of the photos of transactions.
 */
public class PhotoRepository {

    private static PhotoBeanDao getDao() {
        return YHSLApplication.getInstance().getDaoSession().getPhotoBeanDao();
    }

    /**
     * Inserts the bean, or replaces the row with its id, and sets the id on the bean. Returns the
     * row id, or -1 when the write fails.
     */
    public static long insertOrUpdate(PhotoBean photoBean) {
        try {
            return getDao().insertOrReplace(photoBean);
        } catch (Exception e) {
            Log.e("PhotoRepository", "insertOrUpdate failed", e);
            return -1;
        }
    }

    /**
     * The photos of a transaction in the order they were stored. Never null.
     */
    public static List<PhotoBean> getByTransactionId(Long transactionId) {
        return getDao().queryBuilder()
                .where(PhotoBeanDao.Properties.TransactionId.eq(transactionId))
                .orderAsc(PhotoBeanDao.Properties.Id)
                .list();
    }

    public static void deleteById(Long id) {
        getDao().deleteByKey(id);
    }

    public static void deleteByTransactionId(Long transactionId) {
        getDao().deleteInTx(getByTransactionId(transactionId));
    }
}
