/*
 * Kinds of transaction attribute fields, each with a type string, a numeric status and a Chinese
 * label; AppUtils compares getType of server attributes against ATTR_TYPE_OCR's "OCR" to find
 * ID-card scan fields.
 */
package com.elvibex.vcs.type;

public enum AttrType {
    ATTR_TYPE_STR("STRING", 1, "字符串"),
    ATTR_TYPE_ENUM("ENUM", 2, "枚举"),
    ATTR_TYPE_DATE("DATE", 3, "时间"),
    ATTR_TYPE_QR("QR", 4, "扫描二维码"),
    ATTR_TYPE_OCR("OCR", 5, "身份证扫描"),
    ATTR_TYPE_LABEL("LABEL", 6, "文本");
    private String value;
    private int status;
    private String desc;

    AttrType(String value, int status, String desc) {
        this.value = value;
        this.status = status;
        this.desc = desc;
    }
    public String getType(){
        return value;
    }
    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return desc;
    }
}
