/*
 * Callbacks an implementer handles; only uploadTransaction returns a value, a boolean, to its
 * caller.
 */
package com.elvibex.vcs.listener;

public interface OnIndexEventListener {
    void onBusinessFormSaved(long id);
    void onOpenBusinessForm();
    void onOpenBusinessForm(long id);
    void onOpenMineForm();
    boolean uploadTransaction(long id, boolean checked);
    void onVideoRecordClick(String path, boolean isStart);
}
