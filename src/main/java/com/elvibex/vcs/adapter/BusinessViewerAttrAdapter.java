/*
 * Lists attribute records as label and value rows in a list view, keeping each row's views in a
 * holder stored on the row's tag. getView fills the label from the record's description and the
 * value either as plain text or, for array records, as a JSON string array joined into styled HTML
 * by getFormatValue. Rows whose type is the OCR attribute type become tappable, and a tap runs
 * showOcrInfo, which turns that record's OCR results into label records and shows them in an
 * OcrDialog. The adapter reads the list it was given directly, so changes made to that list appear
 * on the next redraw.
 */
package com.elvibex.vcs.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvibex.vcs.R;
import com.elvibex.vcs.dialog.OcrDialog;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.type.AttrType;

import java.util.ArrayList;
import java.util.List;

public class BusinessViewerAttrAdapter extends BaseAdapter {

    private Activity mContext;

    private List<AttributeBean> attrList;

    private LayoutInflater mLayoutInflater;

    public BusinessViewerAttrAdapter(Activity context, List<AttributeBean> attrList) {
        this.mContext = context;
        this.attrList = attrList;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, and the list view only asks getItem and getView for
        // positions below this count, so their unchecked indexing is reached only when the list
        // exists.
        return attrList != null ? attrList.size() : 0;
    }

    @Override
    public AttributeBean getItem(int position) {
        return attrList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_product_attr, null);
            viewHolder = new ViewHolder();
            viewHolder.tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
            viewHolder.etAttr = (EditText) convertView.findViewById(R.id.etAttr);
            viewHolder.tvAttr = (TextView) convertView.findViewById(R.id.tvAttr);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AttributeBean attributeBean = attrList.get(position);
        viewHolder.tvLabel.setText(attributeBean.getDesc());
        // Every visual state is reset before binding because a recycled row keeps the visibility,
        // drawables and click listener of the record it showed before; without clearing the
        // listener, a plain row reused from an OCR row would still open the dialog. The editable
        // field is always hidden, so rows are display-only.
        viewHolder.tvAttr.setVisibility(View.VISIBLE);
        viewHolder.tvAttr.setOnClickListener(null);
        viewHolder.etAttr.setVisibility(View.GONE);
        viewHolder.tvAttr.setCompoundDrawables(null, null, null, null);
        // getArray is a Boolean that may be null, and null counts as not an array.
        if (attributeBean.getArray() != null && attributeBean.getArray()) {
            viewHolder.tvAttr.setText(getFormatValue(attributeBean.getValue()));
        } else {
            viewHolder.tvAttr.setText(attributeBean.getValue());
        }
        if (attributeBean.getType().equals(AttrType.ATTR_TYPE_OCR.getType())) {
            viewHolder.tvAttr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured position is read when the tap happens, so the dialog is built
                    // from whatever record is at that index at that moment.
                    showOcrInfo(mContext, position);
                }
            });
        }
        return convertView;
    }

    private Spanned getFormatValue(String value) {
        // Starts empty so that a null, empty or unparsable value ends as an empty Spanned rather
        // than an exception reaching getView.
        String formatValue = "";
        try {
            Gson gson = new Gson();
            String[] arg = gson.fromJson(value, String[].class);
            if (arg != null && arg.length > 0) {
                for (String s : arg) {
                    // Blank entries are skipped, and the separator is only added once the result
                    // already holds something, so there is no leading or doubled separator; for
                    // example ["A","","B"] becomes A, a red separator, then B.
                    if (!TextUtils.isEmpty(s)) {
                        if (formatValue.length() > 0) {
                            formatValue += "<font color=\"#FF0000\">、</font>" + s;
                        } else {
                            formatValue = s;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Entries are placed into the HTML unescaped, so any markup inside a value is interpreted
        // by fromHtml.
        return Html.fromHtml(formatValue);
    }

    public final class ViewHolder {
        public TextView tvLabel;
        public EditText etAttr;
        public TextView tvAttr;
    }

    private void showOcrInfo(Activity context, int position) {

        // 获取列表
        List<AttributeBean> orcAttrList = new ArrayList<AttributeBean>();

        // 获取OCR结果
        List<AttrOcrAttr> ocrInfoList  = attrList.get(position).getAttrOcr();
        // With no OCR results the tap does nothing at all.
        if (ocrInfoList == null || ocrInfoList.size() == 0) {
            return;
        }

        // 拼装数据
        for (AttrOcrAttr attrOcrAttr : ocrInfoList) {
            AttributeBean attributeBean = new AttributeBean();
            // Each OCR entry is copied into a fresh record of the label type with its key,
            // description and value, so the dialog receives records shaped like the adapter's own.
            attributeBean.setType(AttrType.ATTR_TYPE_LABEL.getType());
            attributeBean.setKey(attrOcrAttr.getKey());
            attributeBean.setDesc(attrOcrAttr.getDesc());
            attributeBean.setValue(attrOcrAttr.getValue());
            orcAttrList.add(attributeBean);
        }

        // 显示弹框
        OcrDialog dialog = new OcrDialog(context,
                String.format(context.getResources().getString(R.string.mustache_ocr_title), attrList.get(position).getDesc()),
                orcAttrList, null);
        dialog.show();
    }
}
