/*
 * Plain holder for one photo row, with a no-argument constructor and a getter and setter per
 * field; PhotoBeanDao maps it field by field.
 */
package com.elvibex.vcs.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * A photo of a transaction, stored by PhotoBeanDao. photoPath is the compressed copy and
 * originalPhotoPath the picture as taken. Serializable because photo lists travel in a Bundle.
 */
public class PhotoBean implements Serializable {

    /**
     * Null before insert; a null id lets SQLite assign one, which the DAO then stores here.
     */
    private Long id;
    private Long transactionId;
    private String photoPath;
    private String originalPhotoPath;
    /**
     * Boxed so it may be null; PhotoBeanDao binds it with bindLong and reads it back with getInt.
     */
    private Integer state;
    private String objectId;
    /**
     * Saved as epoch milliseconds in CREATE_TIME; the getter and setter pass the same Date object
     * without making a copy.
     */
    private Date createTime;

    public PhotoBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getOriginalPhotoPath() {
        return originalPhotoPath;
    }

    public void setOriginalPhotoPath(String originalPhotoPath) {
        this.originalPhotoPath = originalPhotoPath;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
