package com.elvibex.vcs.model.transaction;

/**
 * The storage location of a record: the file server address, the storage entry's id and name,
 * and its credentials.
 */
public class LocationBean {

    private String url;

    private String acckey;

    private String id;

    private String name;

    private String secretKey;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAcckey(String acckey) {
        this.acckey = acckey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
