package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

/**
 * The user's organisation in the basic config: its id and its upload policy.
 */
public class OrgBean extends Domain {

    public String id;

    public OrgUploadPolicyBean orgUploadPolicy;

    public OrgUploadPolicyBean getOrgUploadPolicy() {
        return orgUploadPolicy;
    }
}
