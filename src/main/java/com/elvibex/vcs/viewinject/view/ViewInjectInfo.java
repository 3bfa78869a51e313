/*
 * Pairs a value with a parent id so the pair can serve as a map key; equality needs both parts to
 * match, and the hash mixes them as value hash times 31 plus parent hash.
 */
package com.elvibex.vcs.viewinject.view;

public class ViewInjectInfo{
    public Object value;
    public String parentId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ViewInjectInfo) {
            ViewInjectInfo info = (ViewInjectInfo) o;
            return this.parentId == info.parentId
                    && (this.value == null ? info.value == null : this.value.equals(info.value));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.value.hashCode() * 31 + this.parentId.hashCode();
    }
}
