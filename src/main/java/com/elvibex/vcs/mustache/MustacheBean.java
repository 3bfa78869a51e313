package com.elvibex.vcs.mustache;

import java.io.Serializable;

/**
 * One choice of a MustacheBase picker: its key and the text shown for it.
 */
public class MustacheBean implements Serializable {

    public String key;

    public String desc;

    public MustacheBean() {
    }
}
