/*
 * Serializable holder for an upload policy: five OriginalBean entries named edited,
 * edited_compress, original, original_compress and photo, plus a transaction string. Every field
 * is public and also has a plain getter and setter with no default value, so any of them may be
 * null until it is set.
 */
package com.elvibex.vcs.model.basicConfig;

import com.elvibex.vcs.model.Domain;

public class OrgUploadPolicyBean extends Domain {

    public OriginalBean edited;

    public OriginalBean edited_compress;

    public OriginalBean original;

    public OriginalBean original_compress;

    public OriginalBean photo;

    public String transaction;

    public OriginalBean getEdited() {
        return edited;
    }

    public void setEdited(OriginalBean edited) {
        this.edited = edited;
    }

    public OriginalBean getEdited_compress() {
        return edited_compress;
    }

    public void setEdited_compress(OriginalBean edited_compress) {
        this.edited_compress = edited_compress;
    }

    public OriginalBean getOriginal() {
        return original;
    }

    public void setOriginal(OriginalBean original) {
        this.original = original;
    }

    public OriginalBean getOriginal_compress() {
        return original_compress;
    }

    public void setOriginal_compress(OriginalBean original_compress) {
        this.original_compress = original_compress;
    }

    public OriginalBean getPhoto() {
        return photo;
    }

    public void setPhoto(OriginalBean photo) {
        this.photo = photo;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }
}
