/*
 * Plain holder for one video row of a transaction, with a no-argument constructor and a getter and
 * setter per field; no field is checked or converted when it is set.
 */
package com.elvibex.vcs.bean;

import java.util.Date;

/**
 * A recorded or clipped video of a transaction, stored by VideoBeanDao. type is "ORIGINAL",
 * "EDITED", "ORIGINAL_COMPRESS" or "EDITED_COMPRESS"; state is -1 not stored, 0 stored,
 * 1 uploading, 2 uploaded.
 */
public class VideoBean {

    /**
     * A boxed Long that stays null until a value is assigned.
     */
    private Long id;
    private Long transactionId;
    private String videoPath;
    private String posterPath;
    private String title;
    private String desc;
    private String type;
    /**
     * Kept as text, so any formatting of the length is left to the caller.
     */
    private String duration;
    /**
     * Boxed, so besides the documented codes it can be null when it has never been set.
     */
    private Integer state;
    private String objectId;
    /**
     * A boxed Long that is null when not set.
     */
    private Long compressId;
    /**
     * An Integer that may be null; this class defines no meaning for its values.
     */
    private Integer transCodingStatus;
    /**
     * The getter and setter pass the same Date object, so changes made to it after setting show up
     * in the bean.
     */
    private Date createTime;

    public VideoBean() {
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

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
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

    public Long getCompressId() {
        return compressId;
    }

    public void setCompressId(Long compressId) {
        this.compressId = compressId;
    }

    public Integer getTransCodingStatus() {
        return transCodingStatus;
    }

    public void setTransCodingStatus(Integer transCodingStatus) {
        this.transCodingStatus = transCodingStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
