package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

/**
 * One sub-field of an OCR attribute, such as the name or number read off an ID card. id is the
 * local row id of its stored value.
 */
public class AttrOcrAttr extends Domain {

    private Long id;

    private String key;

    private String desc;

    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
