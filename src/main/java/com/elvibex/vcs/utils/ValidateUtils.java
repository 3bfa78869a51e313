package com.elvibex.vcs.utils;

import java.util.regex.Pattern;

/**
 * Input checks.
 */
public class ValidateUtils {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * True for an address such as "a.b@example.com"; false for null, "" or anything else.
     */
    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
