/*
 * Recorder callbacks, plus a getter and setter through which the implementer keeps a long time
 * value.
 */
package com.elvibex.vcs.listener;

public interface OnVideoRecordListener {
    void SwapCamera();
    void onDoneClicked(String videoTags, String duration);
    void onGiveUpClicked();
    void onRecordClicked();
    long getTimeMillis();
    void setTimeMillis(long time);
}
