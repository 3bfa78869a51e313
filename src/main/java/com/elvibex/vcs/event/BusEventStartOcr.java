/*
 * Event object carrying one int attribute index, exposed both as a public field and through a
 * getter and setter.
 */
package com.elvibex.vcs.event;

public class BusEventStartOcr {

    public int attrIndex;

    public BusEventStartOcr(int attrIndex) {
        this.attrIndex = attrIndex;
    }

    public int getAttrIndex() {
        return attrIndex;
    }

    public void setAttrIndex(int attrIndex) {
        this.attrIndex = attrIndex;
    }

}
