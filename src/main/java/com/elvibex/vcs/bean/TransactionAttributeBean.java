/*
 * Plain holder for one attribute row of a transaction, with a no-argument constructor and a getter
 * and setter per field.
 */
package com.elvibex.vcs.bean;

/**
 * The stored value of one form attribute of a transaction, stored by
 * TransactionAttributeBeanDao.
 */
public class TransactionAttributeBean {

    private Long id;
    private Long transactionId;
    private String key;
    private String value;
    private String desc;
    /**
     * A free-form String; no set of allowed values is enforced here.
     */
    private String type;
    /**
     * A boxed Boolean, so callers testing it must allow for null, because unboxing a null throws
     * NullPointerException.
     */
    private Boolean required;
    /**
     * The same null rule as required applies here.
     */
    private Boolean array;

    public TransactionAttributeBean() {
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getArray() {
        return array;
    }

    public void setArray(Boolean array) {
        this.array = array;
    }
}
