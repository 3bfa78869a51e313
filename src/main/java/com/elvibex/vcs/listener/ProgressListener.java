/*
 * A single callback receiving current and total byte counts plus the isEOF flag.
 */
package com.elvibex.vcs.listener;

public interface ProgressListener {
    void onProgress(long currentBytesCount, long totalBytesCount, boolean isEOF);
}
