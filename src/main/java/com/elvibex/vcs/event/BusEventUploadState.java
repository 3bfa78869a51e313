/*
 * Event object describing the upload state of one transaction: its id, two int state fields, a
 * total count, a count already uploaded, and a listener to call back. All fields are public, and
 * every field except the listener also has a getter and setter; the listener has only a getter.
 */
package com.elvibex.vcs.event;

import com.elvibex.vcs.listener.ServiceListener;

public class BusEventUploadState {
    public long transactionId;
    public long countSize;
    public int state;
    public ServiceListener serviceListener;
    public long haveUploadCount;
    public int uploadState;
    /**
     * The argument order differs from the field order: count fills countSize, and state comes
     * before uploadState, so callers must pass the two ints in that order.
     */
    public BusEventUploadState(long transactionId, int state, int uploadState, long count, long haveUploadCount, ServiceListener serviceListener) {
        this.countSize = count;
        this.haveUploadCount = haveUploadCount;
        this.state = state;
        this.transactionId = transactionId;
        this.uploadState = uploadState;
        this.serviceListener = serviceListener;

    }

    public ServiceListener getServiceListener() {
        return serviceListener;
    }

    public long getCountSize() {
        return countSize;
    }

    public void setCountSize(long countSize) {
        this.countSize = countSize;
    }

    public long getHaveUploadCount() {
        return haveUploadCount;
    }

    public void setHaveUploadCount(long haveUploadCount) {
        this.haveUploadCount = haveUploadCount;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }
}
