/*
 * Plain holder with a no-argument constructor and a getter and setter per field;
 * OcrAttributeBeanDao fills and reads it column by column.
 */
package com.elvibex.vcs.bean;

/**
 * The stored value of one OCR sub-field, stored by OcrAttributeBeanDao. tSAttrId is the id of
 * the TransactionAttributeBean row it belongs to.
 */
public class OcrAttributeBean {

    /**
     * Null until the row is inserted; the DAO then writes the generated row id back here.
     */
    private Long id;
    /**
     * Id of the owning transaction, stored as a nullable INTEGER.
     */
    private Long transactionId;
    /**
     * Stored in column T_SATTR_ID.
     */
    private Long tSAttrId;
    private String key;
    private String value;
    private String desc;

    public OcrAttributeBean() {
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

    public Long getTSAttrId() {
        return tSAttrId;
    }

    public void setTSAttrId(Long tSAttrId) {
        this.tSAttrId = tSAttrId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
