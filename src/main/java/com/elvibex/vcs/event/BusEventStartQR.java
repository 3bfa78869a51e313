/*
 * Event object carrying one int attribute index, exposed both as a public field and through a
 * getter and setter.
 */
package com.elvibex.vcs.event;

public class BusEventStartQR {

    public int attrIndex;

    public BusEventStartQR(int attrIndex) {
        this.attrIndex = attrIndex;
    }

    public int getAttrIndex() {
        return attrIndex;
    }

    public void setAttrIndex(int attrIndex) {
        this.attrIndex = attrIndex;
    }

}
