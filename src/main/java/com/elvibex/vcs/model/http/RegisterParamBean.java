package com.elvibex.vcs.model.http;

/**
 * JSON body of an account application (PUT user/apply). desc is left null when there are no
 * remarks, so it is not sent.
 */
public class RegisterParamBean {

    public String employId;

    public String mailAddress;

    public String name;

    public String password;

    public String desc;
}
