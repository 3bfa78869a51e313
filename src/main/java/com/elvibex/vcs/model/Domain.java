/*
 * Empty serializable supertype shared by the model beans.
 */
package com.elvibex.vcs.model;

import java.io.Serializable;

public class Domain implements Serializable{
    public Domain() {

    }

}
