package com.elvibex.vcs.type;

/**
 * Kind of an uploaded file. getValue is the label put in front of upload error messages.
 */
public enum FileType {
    TYPE_OTHER(""),
    TYPE_VIDEO("视频"),
    TYPE_IMAGE("图片");

    private String value;

    FileType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
