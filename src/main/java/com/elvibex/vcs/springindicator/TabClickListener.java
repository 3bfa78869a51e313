/*
 * Callback invoked with the index of a clicked tab, returning a boolean.
 */
package com.elvibex.vcs.springindicator;

public interface TabClickListener {
    boolean  onTabClick(int index);
}
