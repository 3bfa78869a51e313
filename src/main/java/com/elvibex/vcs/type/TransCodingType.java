package com.elvibex.vcs.type;

/**
 * Transcoding state of an uploaded original video, stored as getStatus in
 * VideoBean.transCodingStatus.
 */
public enum TransCodingType {
    FAILED(-1),
    DEFAULT(0),
    SUCCESS(1);

    private int status;

    TransCodingType(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
