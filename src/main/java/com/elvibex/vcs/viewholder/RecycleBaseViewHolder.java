/*
 * Base RecyclerView holder that fills its own annotated fields from the item view as soon as it is
 * constructed.
 */
package com.elvibex.vcs.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvibex.vcs.viewinject.utils.ViewInjectUtils;

public class RecycleBaseViewHolder extends RecyclerView.ViewHolder {
    public RecycleBaseViewHolder(View itemView) {
        super(itemView);
        ViewInjectUtils.getInstance(itemView.getContext()).inject(this, itemView);
    }
}
