/*
 * Two no-argument callbacks, one for a save action and one for upload.
 */
package com.elvibex.vcs.listener;

public interface SaveOrUploadListener {
    void onSaveListener();

    void onUploadListener();
}
