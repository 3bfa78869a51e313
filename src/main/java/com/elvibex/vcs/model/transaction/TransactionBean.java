package com.elvibex.vcs.model.transaction;

import java.util.List;
import java.util.Map;

/**
 * The transaction as sent to the server for the check and the commit, and written into an
 * export: its form values (businessMeta) and one record per uploaded file.
 */
public class TransactionBean {

    private String id;

    private String branchOrgID;

    private String productID;

    private String title;

    private String uploader;

    private Integer version;

    private Map<String, String> businessMeta;

    private List<RecordBean> records;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBranchOrgID(String branchOrgID) {
        this.branchOrgID = branchOrgID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public void setBusinessMeta(Map<String, String> businessMeta) {
        this.businessMeta = businessMeta;
    }

    public void setRecords(List<RecordBean> records) {
        this.records = records;
    }
}
