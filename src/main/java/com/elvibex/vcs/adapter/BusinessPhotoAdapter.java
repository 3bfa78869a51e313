/*
 * Feeds a GridView with one square thumbnail per PhotoBean followed by a single add-photo cell.
 * The add cell exists only when at least one photo is present, so an empty list shows no cells at
 * all.
 */
package com.elvibex.vcs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.elvibex.vcs.R;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.utils.VideoUtils;

import java.util.List;

public class BusinessPhotoAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<PhotoBean> photoList;

    public BusinessPhotoAdapter(Context context, List<PhotoBean> photoList) {
        mContext = context;
        this.photoList = photoList;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // For example, 3 photos give 4 cells: positions 0 to 2 show thumbnails and position 3 is
        // the add cell.
        return (photoList != null && photoList.size() > 0) ? (photoList.size() + 1) : 0;
    }

    /**
     * The photo count, excluding the add cell.
     */
    public int getPhotoNumber(){
        return photoList == null ? 0 : photoList.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position, not the PhotoBean.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public final class ViewHolder {
        public SimpleDraweeView ivPhoto;
        public View btnAdd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_image_shower, null);
            holder = new ViewHolder();
            holder.ivPhoto = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
            holder.btnAdd = convertView.findViewById(R.id.vAddPhotoBtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The last cell is the "add photo" button
        if (position == getCount() - 1) {
            holder.ivPhoto.setVisibility(View.GONE);
            holder.btnAdd.setVisibility(View.VISIBLE);
        } else {
            holder.ivPhoto.setVisibility(View.VISIBLE);
            holder.btnAdd.setVisibility(View.GONE);
            VideoUtils.displayThumb(holder.ivPhoto, photoList.get(position).getPhotoPath());
        }
        // The parent must be a GridView. Both views are sized to a square of the column width on
        // every bind.
        int columnWidth = ((GridView) parent).getColumnWidth();
        holder.ivPhoto.setLayoutParams(new FrameLayout.LayoutParams(columnWidth,columnWidth));
        holder.btnAdd.setLayoutParams(new FrameLayout.LayoutParams(columnWidth,columnWidth));
        return convertView;
    }
}
