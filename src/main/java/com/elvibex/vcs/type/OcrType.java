/*
 * Fields read from an ID-card scan, each pairing a lowercase string key with a Chinese label and a
 * numeric status from 1 to 4.
 */
package com.elvibex.vcs.type;

public enum OcrType {
    OCR_ID_NAME("ocr_id_name", "姓名", 1),
    OCR_ID_ADDRESS("ocr_id_address", "地址", 2),
    OCR_ID_SEX("ocr_id_sex", "性别", 3),
    OCR_ID_NO("ocr_id_no", "身份证号", 4);
    private String key;
    private String desc;
    private int status;

    OcrType(String key, String desc, int status) {
        this.key = key;
        this.desc = desc;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }


    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }
}
