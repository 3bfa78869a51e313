package com.elvibex.vcs.model;

/**
 * Content of a successful login reply: the user and the session token.
 */
public class LoginUserBean extends Domain {

    private UserBean user;

    private String token;

    public UserBean getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
