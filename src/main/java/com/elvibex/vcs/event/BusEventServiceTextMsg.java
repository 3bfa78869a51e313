package com.elvibex.vcs.event;

/**
 * Event carrying a text message from the upload service, shown as a toast.
 */
public class BusEventServiceTextMsg {
    private String textMsg;

    public BusEventServiceTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }

    public String getTextMsg() {
        return textMsg;
    }
}
