/*
 * Event object carrying one int network status, readable through its public field or through the
 * getter and setter.
 */
package com.elvibex.vcs.event;

public class BusEventNetStatus {
    public int netMobile;
    public BusEventNetStatus(int netMobile) {
        this.netMobile = netMobile;
    }
    public int getNetMobile() {
        return netMobile;
    }
    public void setNetMobile(int netMobile) {
        this.netMobile = netMobile;
    }
}
