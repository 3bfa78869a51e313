package com.elvibex.vcs.db;

import android.util.Log;

import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.dao.TransactionBeanDao;
import com.elvibex.vcs.type.VisibilityType;

import java.util.ArrayList;
import java.util.List;

/**
 * Local storage of transactions (the business forms).
 */
public class TransactionRepository {

    private static TransactionBeanDao getDao() {
        return YHSLApplication.getInstance().getDaoSession().getTransactionBeanDao();
    }

    /**
     * Inserts the bean, or replaces the row with its id, and sets the id on the bean. Returns the
     * row id, or -1 when the write fails.
     */
    public static long insertOrUpdate(TransactionBean transactionBean) {
        try {
            return getDao().insertOrReplace(transactionBean);
        } catch (Exception e) {
            Log.e("TransactionRepository", "insertOrUpdate failed", e);
            return -1;
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public static TransactionBean getById(Long id) {
        return getDao().load(id);
    }

    /**
     * Looks a transaction up by its transaction UUID. Returns null when there is none.
     */
    public static TransactionBean getByTransactionId(String transactionId) {
        List<TransactionBean> list = getDao().queryBuilder()
                .where(TransactionBeanDao.Properties.TransactionId.eq(transactionId))
                .limit(1)
                .list();
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * The visible transactions of a user in one state (0 not uploaded, 1 uploading, 2 uploaded),
     * newest first. Hidden (exported) transactions are left out. Never null; empty for a null
     * user name.
     */
    public static List<TransactionBean> getByUserNameAndStatus(String userName, int status) {
        if (userName == null) {
            return new ArrayList<>();
        }
        return getDao().queryBuilder()
                .where(TransactionBeanDao.Properties.UserName.eq(userName),
                        TransactionBeanDao.Properties.State.eq(status),
                        TransactionBeanDao.Properties.Visibility.eq(VisibilityType.VISIBILITY_VISIBLE.getStatus()))
                .orderDesc(TransactionBeanDao.Properties.CreateTime, TransactionBeanDao.Properties.Id)
                .list();
    }

    public static void deleteById(Long id) {
        getDao().deleteByKey(id);
    }
}
