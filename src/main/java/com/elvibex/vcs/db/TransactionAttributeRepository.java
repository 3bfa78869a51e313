package com.elvibex.vcs.db;

import android.util.Log;

import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.dao.TransactionAttributeBeanDao;

import java.util.List;

/**
 * Local storage of the attribute values of transactions.
 */
public class TransactionAttributeRepository {

    private static TransactionAttributeBeanDao getDao() {
        return YHSLApplication.getInstance().getDaoSession().getTransactionAttributeBeanDao();
    }

    /**
     * Inserts the bean, or replaces the row with its id, and sets the id on the bean. Returns the
     * row id, or -1 when the write fails.
     */
    public static long insertOrUpdate(TransactionAttributeBean attributeBean) {
        try {
            return getDao().insertOrReplace(attributeBean);
        } catch (Exception e) {
            Log.e("TransactionAttributeRepo", "insertOrUpdate failed", e);
            return -1;
        }
    }

    /**
     * The attributes of a transaction in the order they were stored. Never null.
     */
    public static List<TransactionAttributeBean> getByTransactionId(Long transactionId) {
        return getDao().queryBuilder()
                .where(TransactionAttributeBeanDao.Properties.TransactionId.eq(transactionId))
                .orderAsc(TransactionAttributeBeanDao.Properties.Id)
                .list();
    }

    public static void deleteByTransactionId(Long transactionId) {
        getDao().deleteInTx(getByTransactionId(transactionId));
    }
}
