package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

import java.util.List;

/**
 * One field of a product form. type is an AttrType code (STRING, ENUM, DATE, QR, OCR, LABEL);
 * options are the ENUM choices; attrOcr the sub-fields of an OCR field. An array field holds its
 * value as a JSON string array. id is the local row id of the stored value.
 */
public class AttributeBean extends Domain {

    private Long id;

    private String key;

    public String desc;

    public String type;

    public String value;

    public Boolean required;

    private Boolean array;

    private List<String> options;

    private List<AttrOcrAttr> attrOcr;

    private Long transactionId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Boolean isRequired() {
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

    public List<String> getOptions() {
        return options;
    }

    public List<AttrOcrAttr> getAttrOcr() {
        return attrOcr;
    }

    public void setAttrOcr(List<AttrOcrAttr> attrOcr) {
        this.attrOcr = attrOcr;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }
}
