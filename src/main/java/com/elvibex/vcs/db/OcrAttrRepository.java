package com.elvibex.vcs.db;

import android.util.Log;

import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.dao.OcrAttributeBeanDao;

import java.util.List;

/**
 * Local storage of the OCR sub-values of transaction attributes.
 */
public class OcrAttrRepository {

    private static OcrAttributeBeanDao getDao() {
        return YHSLApplication.getInstance().getDaoSession().getOcrAttributeBeanDao();
    }

    /**
     * Inserts the bean, or replaces the row with its id, and sets the id on the bean. Returns the
     * row id, or -1 when the write fails.
     */
    public static long insertOrUpdate(OcrAttributeBean ocrAttributeBean) {
        try {
            return getDao().insertOrReplace(ocrAttributeBean);
        } catch (Exception e) {
            Log.e("OcrAttrRepository", "insertOrUpdate failed", e);
            return -1;
        }
    }

    /**
     * All OCR values of a transaction in the order they were stored. Never null.
     */
    public static List<OcrAttributeBean> getByTransactionId(Long transactionId) {
        return getDao().queryBuilder()
                .where(OcrAttributeBeanDao.Properties.TransactionId.eq(transactionId))
                .orderAsc(OcrAttributeBeanDao.Properties.Id)
                .list();
    }

    /**
     * The OCR values of one attribute row (tsAttrId) of a transaction. Never null.
     */
    public static List<OcrAttributeBean> getByTransactionIdAndTSAId(Long transactionId, Long tsAttrId) {
        return getDao().queryBuilder()
                .where(OcrAttributeBeanDao.Properties.TransactionId.eq(transactionId),
                        OcrAttributeBeanDao.Properties.TSAttrId.eq(tsAttrId))
                .orderAsc(OcrAttributeBeanDao.Properties.Id)
                .list();
    }

    public static void deleteByTransactionId(Long transactionId) {
        getDao().deleteInTx(getByTransactionId(transactionId));
    }
}
