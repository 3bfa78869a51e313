/*
 * Turns DaoMaster's shared configs into working DAOs. Each config is cloned and given the
 * requested identity scope, then used to build its DAO, and the DAO is registered under its entity
 * class. The getters return these DAOs, and AbstractDaoSession's generic methods find the right
 * DAO for an entity through that registration. All five DAOs share this session's database.
 */
package com.elvibex.vcs.dao;

import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per entity, sharing the session's identity scope.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig transactionBeanDaoConfig;
    private final DaoConfig videoBeanDaoConfig;
    private final DaoConfig photoBeanDaoConfig;
    private final DaoConfig transactionAttributeBeanDaoConfig;
    private final DaoConfig ocrAttributeBeanDaoConfig;

    private final TransactionBeanDao transactionBeanDao;
    private final VideoBeanDao videoBeanDao;
    private final PhotoBeanDao photoBeanDao;
    private final TransactionAttributeBeanDao transactionAttributeBeanDao;
    private final OcrAttributeBeanDao ocrAttributeBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The clone gives this session its own identity scope, so entities cached here don't reach
        // other sessions built from the same map. get returns null if the DAO class was not
        // registered, and the clone call then throws.
        transactionBeanDaoConfig = daoConfigMap.get(TransactionBeanDao.class).clone();
        // The scope type comes from the caller; IdentityScopeType.Session caches entities, and
        // None does not.
        transactionBeanDaoConfig.initIdentityScope(type);

        videoBeanDaoConfig = daoConfigMap.get(VideoBeanDao.class).clone();
        videoBeanDaoConfig.initIdentityScope(type);

        photoBeanDaoConfig = daoConfigMap.get(PhotoBeanDao.class).clone();
        photoBeanDaoConfig.initIdentityScope(type);

        transactionAttributeBeanDaoConfig = daoConfigMap.get(TransactionAttributeBeanDao.class).clone();
        transactionAttributeBeanDaoConfig.initIdentityScope(type);

        ocrAttributeBeanDaoConfig = daoConfigMap.get(OcrAttributeBeanDao.class).clone();
        ocrAttributeBeanDaoConfig.initIdentityScope(type);

        transactionBeanDao = new TransactionBeanDao(transactionBeanDaoConfig, this);
        videoBeanDao = new VideoBeanDao(videoBeanDaoConfig, this);
        photoBeanDao = new PhotoBeanDao(photoBeanDaoConfig, this);
        transactionAttributeBeanDao = new TransactionAttributeBeanDao(transactionAttributeBeanDaoConfig, this);
        ocrAttributeBeanDao = new OcrAttributeBeanDao(ocrAttributeBeanDaoConfig, this);

        // Registration lets session-level calls such as insert(entity) pick the DAO from the
        // entity's class.
        registerDao(TransactionBean.class, transactionBeanDao);
        registerDao(VideoBean.class, videoBeanDao);
        registerDao(PhotoBean.class, photoBeanDao);
        registerDao(TransactionAttributeBean.class, transactionAttributeBeanDao);
        registerDao(OcrAttributeBean.class, ocrAttributeBeanDao);
    }

    /**
     * Returns the same DAO instance on every call for the lifetime of this session.
     */
    public TransactionBeanDao getTransactionBeanDao() {
        return transactionBeanDao;
    }

    public VideoBeanDao getVideoBeanDao() {
        return videoBeanDao;
    }

    public PhotoBeanDao getPhotoBeanDao() {
        return photoBeanDao;
    }

    public TransactionAttributeBeanDao getTransactionAttributeBeanDao() {
        return transactionAttributeBeanDao;
    }

    public OcrAttributeBeanDao getOcrAttributeBeanDao() {
        return ocrAttributeBeanDao;
    }

}
