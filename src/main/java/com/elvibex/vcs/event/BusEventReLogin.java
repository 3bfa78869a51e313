/*
 * Event object holding one message string, set only when it is built.
 */
package com.elvibex.vcs.event;

public class BusEventReLogin {
    public String msg;
    public BusEventReLogin(String msg) {
        this.msg = msg;

    }
}
