/*
 * Mutable data holder for one transaction record: twenty fields of strings, a Date and boxed
 * numbers, each with a plain getter and setter that does no validation and derives no values.
 * Three constructors build it empty, with only id set, or with every field at once.
 */
package com.elvibex.vcs.bean;

import java.util.Date;

public class TransactionBean {

    /**
     * All fields use boxed types, so any may be null; the no-argument constructor leaves every
     * field null, and unboxing such a getter's result, as in if (bean.getReject()), throws
     * NullPointerException.
     */
    private Long id;
    private String transactionId;
    private String name;
    private String them;
    private String vcsUrl;
    private String posterPath;
    private String productId;
    private String userName;
    private String desc;
    private String insuranceapplyNo;
    private String rejectReason;
    private Date createTime;
    private String insuranceType;
    private Integer version;
    private Integer visibility;
    private Integer state;
    private Boolean reject;
    private Integer uploadState;
    private Long uploadedSize;
    private Long countSize;

    public TransactionBean() {
    }

    /**
     * Sets only id; every other field stays null.
     */
    public TransactionBean(Long id) {
        this.id = id;
    }

    /**
     * Parameter order differs from field order: state, transactionId, reject, uploadState,
     * uploadedSize and countSize come right after id and before name, so callers must match
     * positions exactly, above all among the many adjacent String parameters the compiler cannot
     * tell apart.
     */
    public TransactionBean(Long id, Integer state, String transactionId, Boolean reject, Integer uploadState, Long uploadedSize, Long countSize, String name, String them, String vcsUrl, String posterPath, String productId, String userName, String desc, String insuranceapplyNo, String rejectReason, Date createTime, String insuranceType, Integer version, Integer visibility) {
        this.id = id;
        this.state = state;
        this.transactionId = transactionId;
        this.reject = reject;
        this.uploadState = uploadState;
        this.uploadedSize = uploadedSize;
        this.countSize = countSize;
        this.name = name;
        this.them = them;
        this.vcsUrl = vcsUrl;
        this.posterPath = posterPath;
        this.productId = productId;
        this.userName = userName;
        this.desc = desc;
        this.insuranceapplyNo = insuranceapplyNo;
        this.rejectReason = rejectReason;
        // The Date is stored by reference, so later changes to the caller's Date object show
        // through this bean; setCreateTime and getCreateTime behave the same way.
        this.createTime = createTime;
        this.insuranceType = insuranceType;
        this.version = version;
        this.visibility = visibility;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Returns the Boolean object as stored, null included, not a primitive default of false.
     */
    public Boolean getReject() {
        return this.reject;
    }

    public void setReject(Boolean reject) {
        this.reject = reject;
    }

    public Integer getUploadState() {
        return this.uploadState;
    }

    public void setUploadState(Integer uploadState) {
        this.uploadState = uploadState;
    }

    /**
     * uploadedSize and countSize are independent Longs; nothing here checks one against the other
     * or against zero.
     */
    public Long getUploadedSize() {
        return uploadedSize;
    }

    public void setUploadedSize(Long uploadedSize) {
        this.uploadedSize = uploadedSize;
    }

    public Long getCountSize() {
        return countSize;
    }

    public void setCountSize(Long countSize) {
        this.countSize = countSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThem() {
        return them;
    }

    public void setThem(String them) {
        this.them = them;
    }

    public String getVcsUrl() {
        return vcsUrl;
    }

    public void setVcsUrl(String vcsUrl) {
        this.vcsUrl = vcsUrl;
    }

    public String getPosterPath() {
        return posterPath;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInsuranceapplyNo() {
        return insuranceapplyNo;
    }

    public void setInsuranceapplyNo(String insuranceapplyNo) {
        this.insuranceapplyNo = insuranceapplyNo;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getInsuranceType() {
        return insuranceType;
    }

    public void setInsuranceType(String insuranceType) {
        this.insuranceType = insuranceType;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public void setVisibility(Integer visibility) {
        this.visibility = visibility;
    }
}
