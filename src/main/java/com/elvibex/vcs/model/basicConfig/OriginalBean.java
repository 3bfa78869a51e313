package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

/**
 * One upload location of the upload policy: the file server address and its credentials.
 */
public class OriginalBean extends Domain {

    private String id;

    private String name;

    private String ipAddr;

    private String accKey;

    private String secret;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public String getAccKey() {
        return accKey;
    }

    public String getSecret() {
        return secret;
    }
}
