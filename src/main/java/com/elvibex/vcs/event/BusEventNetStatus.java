package com.elvibex.vcs.event;

/**
 * Event carrying a single int netMobile value.
 */
public class BusEventNetStatus {
    public int netMobile;
    public BusEventNetStatus(int netMobile) {
        this.netMobile = netMobile;
    }
    /**
     * Despite its name, returns netMobile.
     */
    public int getVideoBean() {
        return netMobile;
    }
    public void setVideoBean(int netMobile) {
        this.netMobile = netMobile;
    }
}
