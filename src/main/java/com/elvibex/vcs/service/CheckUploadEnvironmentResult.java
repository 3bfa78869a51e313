/*
 * Public mutable holder pairing a numeric result code with its description text.
 */
package com.elvibex.vcs.service;

public class CheckUploadEnvironmentResult {
    //0 为正常
    public int code = 0;
    public String describe = "正常";
}
