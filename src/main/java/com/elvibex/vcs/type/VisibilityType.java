package com.elvibex.vcs.type;

/**
 * Whether a stored transaction shows in the lists, stored as getStatus in
 * TransactionBean.visibility. An exported transaction is kept but hidden.
 */
public enum VisibilityType {
    VISIBILITY_GONE(0),
    VISIBILITY_VISIBLE(1);

    private int status;

    VisibilityType(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
