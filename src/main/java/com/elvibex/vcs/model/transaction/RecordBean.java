package com.elvibex.vcs.model.transaction;

import java.util.List;

/**
 * One uploaded file of a transaction: its object id on the file server, its kind and where it
 * is stored.
 */
public class RecordBean {

    private String mediaType;

    private String recordID;

    private String recordName;

    private String type;

    private List<Object> locationList;

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setRecordID(String recordID) {
        this.recordID = recordID;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLocationList(List<Object> locationList) {
        this.locationList = locationList;
    }
}
