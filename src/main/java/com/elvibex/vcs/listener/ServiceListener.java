/*
 * A single no-argument callback the implementer handles when a stop is signalled.
 */
package com.elvibex.vcs.listener;

public interface ServiceListener {
    void onStopListener();
}
