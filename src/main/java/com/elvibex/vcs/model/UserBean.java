package com.elvibex.vcs.model;

/**
 * The signed-in user, as sent in the login reply and cached by ACache. tenantId is also read
 * directly as a field.
 */
public class UserBean extends Domain {

    private String name;

    private String cnName;

    private String orgId;

    public String tenantId;

    public String getName() {
        return name;
    }

    public String getCnName() {
        return cnName;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
