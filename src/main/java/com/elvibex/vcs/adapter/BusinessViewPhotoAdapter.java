/*
 * Feeds a read-only GridView with one square thumbnail per PhotoBean, loading each photo path as a
 * local file URI with a fade-in and offering no add cell.
 */
package com.elvibex.vcs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.elvibex.vcs.R;
import com.elvibex.vcs.bean.PhotoBean;

import java.util.List;

public class BusinessViewPhotoAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<PhotoBean> photoList;

    public BusinessViewPhotoAdapter(Context context, List<PhotoBean> photoList) {
        this.photoList = photoList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (photoList != null && photoList.size() > 0) ? photoList.size() : 0;
    }

    @Override
    public Object getItem(int pos) {
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public final class ViewHolder {
        public SimpleDraweeView ivPhoto;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_image_shower, null);
            holder = new ViewHolder();
            holder.ivPhoto = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
            // The square size is set only when the view is inflated, so recycled views keep that
            // size.
            int columnWidth = ((GridView) parent).getColumnWidth();
            holder.ivPhoto.setLayoutParams(new FrameLayout.LayoutParams(columnWidth,columnWidth));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String filePath = "file://"+photoList.get(position).getPhotoPath();
        GenericDraweeHierarchy hierarchy = holder.ivPhoto.getHierarchy();
        // Builds a hierarchy with a 300 ms fade if the view has none. Otherwise it sets the same
        // fade on the existing hierarchy.
        if (hierarchy == null) {
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(holder.ivPhoto.getResources());
            hierarchy = builder.setFadeDuration(300).build();
        } else {
            hierarchy.setFadeDuration(300);
        }
        holder.ivPhoto.setHierarchy(hierarchy);
        holder.ivPhoto.setImageURI(filePath);
        return convertView;
    }
}
