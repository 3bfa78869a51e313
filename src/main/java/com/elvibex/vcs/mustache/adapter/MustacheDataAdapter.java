/*
 * Binds a list of key/value entries to rows that each show a label, an optional icon and a
 * selection mark, and keeps the picked entries in a LinkedHashSet. The constructor seeds that set
 * from the selected key string, and row clicks then change it in place. The owner reads the set
 * through getSelectDataSet or receives it through OnRadioDataPickedListener. Single-select mode
 * keeps one mark visible via singleSelectedView, while multi-select toggles membership and rebinds
 * every row.
 */
package com.elvibex.vcs.mustache.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvibex.vcs.R;
import com.elvibex.vcs.mustache.MustacheBase;
import com.elvibex.vcs.viewholder.RecycleBaseViewHolder;
import com.elvibex.vcs.viewinject.annotation.BindViewById;
import com.elvibex.vcs.viewinject.annotation.OnClickEvent;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MustacheDataAdapter extends RecyclerView.Adapter {

    /**
     * Receives the adapter's own selection set, not a copy, after a single-select pick or a click
     * on a key-less entry; multi-select toggles never call it.
     */
    public interface OnRadioDataPickedListener {
        public void onRadioDataPicked(Set<Map.Entry<String, String>> selectDataSet);
    }

    private LayoutInflater mLayoutInflater;

    public OnRadioDataPickedListener mOnRadioDataPickedListener;

    private List<Map.Entry<String, String>> mustacheDataList;

    private boolean isMultiSelect;

    private String selectedKeys;

    /**
     * Insertion order is kept, so the dialog joins keys and values in seeded-then-picked order;
     * membership uses Map.Entry equality, so key and value must both match.
     */
    private LinkedHashSet<Map.Entry<String, String>> selectDataSet = new LinkedHashSet<>();

    private Context mContext;

    private MustacheBase mMustacheBase;

    public MustacheDataAdapter(Context mContext, MustacheBase mMustacheBase, boolean isMultiSelect, String selectedKeys) {
        this.mContext = mContext;
        this.mMustacheBase = mMustacheBase;
        this.mustacheDataList = mMustacheBase.getCacheDataList();

        this.isMultiSelect = isMultiSelect;
        this.selectedKeys = selectedKeys;

        selectDataSet.clear();
        // Multi-select passes the whole selectedKeys string to getDataSetByKeys, while
        // single-select adds an entry only when the string is itself a key of the cached map; an
        // unknown key starts with nothing selected.
        if (isMultiSelect) {
            selectDataSet.addAll(mMustacheBase.getDataSetByKeys(selectedKeys));
        } else {
            if (mMustacheBase.getCacheDataMap().containsKey(selectedKeys)) {
                selectDataSet.add(mMustacheBase.getDataEntryByKey(selectedKeys));
            }
        }

        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public Set<Map.Entry<String, String>> getSelectDataSet() {
        return selectDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root gets no layout params from the list and they are
        // set here: full width, content height.
        View view = mLayoutInflater.inflate(R.layout.item_mustache_pick_dialog, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
            , ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        return new MustacheDataViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Map.Entry<String, String> entry = mustacheDataList.get(position);

        MustacheDataAdapter.MustacheDataViewHolder viewHolder = (MustacheDataAdapter.MustacheDataViewHolder) holder;
        viewHolder.dataEntry = entry;

        String optionText = entry.getValue();
        // A value may carry an underscore suffix: "Oak_gold" splits into ["Oak", "gold"], so the
        // icon shows and the label reads "Oak", while plain "Oak" hides the icon.
        if (optionText.split("_").length > 1 && "gold".equals(optionText.split("_")[1])) {
            viewHolder.imIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imIcon.setVisibility(View.GONE);
        }
        viewHolder.tvOption.setText(optionText.split("_")[0]);
        if (selectDataSet.contains(entry)) {
            viewHolder.ivSelected.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivSelected.setVisibility(View.INVISIBLE);
        }

        // Records the mark of the row matching the initial single selection, so the first click
        // can hide it; a later bind of that entry points it at the holder now showing it.
        if (!isMultiSelect && entry.getKey().equals(selectedKeys)) {
            singleSelectedView = viewHolder.ivSelected;
        }
    }

    private ImageView singleSelectedView;

    @Override
    public int getItemCount() {
        return mustacheDataList.size();
    }

    class MustacheDataViewHolder extends RecycleBaseViewHolder {

        @BindViewById
        public TextView tvOption;

        @BindViewById
        public ImageView imIcon;

        @BindViewById
        public ImageView ivSelected;

        public Map.Entry<String, String> dataEntry;

        public MustacheDataViewHolder(View itemView) {
            super(itemView);
            // Relies on super having bound ivSelected; multi-select rows get a checkbox drawable,
            // single-select rows get their bitmap cleared.
            if (isMultiSelect) {
                ivSelected.setImageResource(R.drawable.ic_checkbook_checked);
            } else {
                ivSelected.setImageBitmap(null);
            }
        }

        @OnClickEvent(ids = "lnlRootView")
        public void onOptionSelect(View view) {
            if (TextUtils.isEmpty(dataEntry.getKey())) {
                // Entry without a key: report the current selection as is
                if (mOnRadioDataPickedListener != null) {
                    mOnRadioDataPickedListener.onRadioDataPicked(selectDataSet);
                }
            }  else if (!isMultiSelect) {
                // Single select clears the set, hides the previously marked row, marks this one
                // and reports the pick at once.
                selectDataSet.clear();
                if (singleSelectedView != null) {
                    singleSelectedView.setVisibility(View.INVISIBLE);
                }

                ivSelected.setVisibility(View.VISIBLE);
                singleSelectedView = ivSelected;

                // Strips the underscore suffix in place on the entry held by this adapter's list,
                // so "Oak_gold" becomes "Oak" both in the reported set and on later binds.
                dataEntry.setValue(dataEntry.getValue().split("_")[0]);

                selectDataSet.add(dataEntry);

                if (mOnRadioDataPickedListener != null) {
                    mOnRadioDataPickedListener.onRadioDataPicked(selectDataSet);
                }
            } else {
                // Multi select only toggles membership and refreshes all rows, so the marks match
                // the set; nothing is reported until the dialog's Done button is pressed.
                if (selectDataSet.contains(dataEntry)) {
                    selectDataSet.remove(dataEntry);
                    ivSelected.setVisibility(View.INVISIBLE);
                } else {
                    selectDataSet.add(dataEntry);
                    ivSelected.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }

        }
    }
}
