/*
 * Binds a list of AttributeBean records to form rows, choosing per row an editable EditText, a
 * read-only TextView opened by a picker dialog, or a scan button, based on the bean's type and
 * array flag. Edits are written straight back into the beans held in attrList. Typing goes through
 * a TextWatcher that targets the focused row, while the enum, date, multi-text and OCR dialogs
 * write their result from their own callbacks. Each of these writes, and each value passed to
 * update, is also reported to the optional CallBack. Scan buttons only post QR or OCR events on
 * the default EventBus, carrying the row index.
 */
package com.elvibex.vcs.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.aigestudio.datepicker.views.DatePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvibex.vcs.R;
import com.elvibex.vcs.dialog.DatePickDialog;
import com.elvibex.vcs.dialog.MultiTextDialog;
import com.elvibex.vcs.dialog.OcrDialog;
import com.elvibex.vcs.event.BusEventStartOcr;
import com.elvibex.vcs.event.BusEventStartQR;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.mustache.MustacheBase;
import com.elvibex.vcs.mustache.MustacheBean;
import com.elvibex.vcs.mustache.listener.OnMustacheDataPickedListener;
import com.elvibex.vcs.type.AttrType;
import com.xjf.repository.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BusinessAttrAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<AttributeBean> attrList;
    private FragmentManager mFragmentManager;
    /**
     * Index of the row whose EditText last gained focus. The shared TextWatcher writes typed text
     * to this row rather than to the row it was created for. It starts at 0.
     */
    private int focusPosition = 0;
    /**
     * True while getView fills in a row, so the setText calls made during binding are not treated
     * as user edits and are not written back to any bean.
     */
    private boolean disableTextChangeListener;
    /**
     * Optional listener; every path that calls it checks it for null first.
     */
    private CallBack mCallBack;

    public void setCallBack(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public BusinessAttrAdapter(Context context, List<AttributeBean> AttrBeanList, FragmentManager fragmentManager) {
        mContext = context;
        attrList = AttrBeanList;
        mFragmentManager = fragmentManager;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // A null list shows zero rows instead of throwing.
        return attrList != null ? attrList.size() : 0;
    }

    @Override
    public AttributeBean getItem(int pos) {
        // Unlike getCount, this assumes attrList is non-null and pos is in range.
        return attrList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public final class ViewHolder {
        public TextView tvRequired;
        public TextView tvLabel;
        public EditText etAttr;
        public TextView tvAttr;
        public ImageView btnScanCode;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_product_attr, null);
            holder = new ViewHolder();
            holder.tvRequired = (TextView) convertView.findViewById(R.id.tvRequired);
            holder.tvLabel = (TextView) convertView.findViewById(R.id.tvLabel);
            holder.etAttr = (EditText) convertView.findViewById(R.id.etAttr);
            holder.tvAttr = (TextView) convertView.findViewById(R.id.tvAttr);
            holder.btnScanCode = (ImageView) convertView.findViewById(R.id.btnScan);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Must be set before any setText below and cleared only after the row is fully bound;
        // otherwise onTextChanged would copy the bound text into the bean at focusPosition.
        disableTextChangeListener = true;
        AttributeBean attributeBean = attrList.get(position);
        holder.tvLabel.setText(attributeBean.desc);

        // isRequired returns a Boolean, and null counts as not required. INVISIBLE rather than
        // GONE keeps the marker's space in the row.
        holder.tvRequired.setVisibility((attributeBean.isRequired() != null
                && attributeBean.isRequired()) ? View.VISIBLE : View.INVISIBLE);

        // Date rows show a read-only TextView. Tapping it opens the date dialog through the
        // listener set by setAttrOnClickListener.
        if (AttrType.ATTR_TYPE_DATE.getType().equals(attributeBean.type)) {
            holder.etAttr.setVisibility(View.GONE);
            holder.btnScanCode.setVisibility(View.GONE);
            holder.tvAttr.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(attributeBean.getValue())) {
                holder.tvAttr.setText(attributeBean.value);
            } else {
                holder.tvAttr.setText("");
                holder.tvAttr.setHint(String.format(mContext.getResources().getString(R.string.mustache_data_title), attributeBean.desc));
            }
        } else if (AttrType.ATTR_TYPE_ENUM.getType().equals(attributeBean.getType())) {
            holder.etAttr.setVisibility(View.GONE);
            holder.btnScanCode.setVisibility(View.GONE);
            holder.tvAttr.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(attributeBean.getValue())) {
                // A single-choice enum stores the raw option text. A multi-choice enum stores a
                // JSON string array, which is shown through getFormatValue.
                if (attributeBean.getArray() == null || !attributeBean.getArray()) {
                    holder.tvAttr.setText(attributeBean.value);
                } else {
                    holder.tvAttr.setText(getFormatValue(attributeBean.value));
                }
            } else {
                holder.tvAttr.setText("");
                holder.tvAttr.setHint(String.format(mContext.getResources().getString(R.string.mustache_data_title), attributeBean.desc));
            }
        } else if (AttrType.ATTR_TYPE_OCR.getType().equals(attributeBean.getType())) {
            // A recycled view may come from a text row, whose EditText is hidden here.
            holder.etAttr.setVisibility(View.GONE);
            holder.btnScanCode.setVisibility(View.VISIBLE);
            holder.tvAttr.setVisibility(View.VISIBLE);
            setScanCodeOnClickListener(holder.btnScanCode, attributeBean, position);
            List<AttrOcrAttr> list = attributeBean.getAttrOcr();
            // The displayed OCR value is rebuilt from the sub-field values on every bind, skipping
            // empty ones and joining the rest with '-'. For example, sub-values "A", "" and "B"
            // give "A-B", which is also stored back into the bean here.
            StringBuilder sBuilder = new StringBuilder("");
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if(!TextUtils.isEmpty(list.get(i).getValue())) {
                        sBuilder.append(list.get(i).getValue()).append("-");
                    }
                }
            }
            if (sBuilder.length() > 0) {
                // Drops the trailing '-' left by the loop.
                sBuilder.delete(sBuilder.length() - 1, sBuilder.length());
                attributeBean.setValue(sBuilder.toString());
                holder.tvAttr.setText(attributeBean.getValue());
            } else {
                // When every sub-value is empty, the bean's own value is left as it was, and only
                // the view is cleared.
                holder.tvAttr.setText("");
                holder.tvAttr.setHint(null);
            }
        } else {
            // Array-valued text rows hold a JSON string array, which is edited through
            // MultiTextDialog, so they show the TextView rather than the EditText.
            if (attributeBean.getArray() != null && attributeBean.getArray()) {
                holder.tvAttr.setVisibility(View.VISIBLE);
                holder.etAttr.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(attributeBean.getValue())) {
                    holder.tvAttr.setText(getFormatValue(attributeBean.value));
                } else {
                    holder.tvAttr.setText("");
                    holder.tvAttr.setHint(attributeBean.desc);
                }
            } else {
                holder.tvAttr.setVisibility(View.GONE);
                holder.etAttr.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(attributeBean.getValue())) {
                    holder.etAttr.setText(attributeBean.value);
                } else {
                    holder.etAttr.setText("");
                    holder.etAttr.setHint(attributeBean.desc);
                }
                // Only editable single-value rows get the focus listener and TextWatcher.
                addTextWatcher(position, holder.etAttr);
            }

            // QR rows keep the text or array display chosen above and add the scan button next to
            // it.
            if (AttrType.ATTR_TYPE_QR.getType().equals(attributeBean.type)) {
                holder.btnScanCode.setVisibility(View.VISIBLE);
                setScanCodeOnClickListener(holder.btnScanCode, attributeBean, position);
            } else {
                holder.btnScanCode.setVisibility(View.GONE);
            }

        }
        // Label rows keep the EditText visible but disabled. This is applied on every bind, so a
        // recycled view is re-enabled for other types.
        holder.etAttr.setEnabled(!TextUtils.equals(AttrType.ATTR_TYPE_LABEL.getType(), attributeBean.getType()));
        disableTextChangeListener = false;
        // Called on every bind, but it attaches a listener only for array, OCR, date and enum
        // rows.
        setAttrOnClickListener(position, holder.tvAttr);
        ViewUtils.setEditTextEnter(holder.etAttr);

        return convertView;
    }

    public List<AttributeBean> getAttrList() {
        return attrList;
    }

    /**
     * Parses a JSON string array and joins its non-empty entries as HTML, with a red "、" between
     * them. For example, ["a","","b"] gives a, a red separator, then b. A null input or a parse
     * error yields an empty Spanned.
     */
    private Spanned getFormatValue(String jsonValue) {
        String result = "";
        try {
            Gson gson = new Gson();
            String[] arg = gson.fromJson(jsonValue, String[].class);
            if (arg != null && arg.length > 0) {
                for (String s : arg) {
                    if (!TextUtils.isEmpty(s)) {
                        if (result.length() > 0) {
                            result = result + "<font color=\"#FF0000\">、</font>" + s;
                        } else {
                            result = s;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Html.fromHtml(result);
    }

    /**
     * Called on every bind of a text row. The text watcher writes to the focused row, so each
     * EditText gets one, and a recycled view keeps the one it has.
     */
    private void addTextWatcher(final int position, EditText etAttr) {
        // Replaced on each bind so that focusing the EditText reports the position it is currently
        // bound to.
        etAttr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    focusPosition = position;
                }
            }
        });
        // The tag stored under R.id.etAttr marks that a watcher is already attached, which keeps a
        // recycled EditText from collecting several watchers.
        if (etAttr.getTag(R.id.etAttr) != null) {
            return;
        }
        etAttr.setTag(R.id.etAttr, Boolean.TRUE);
        etAttr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Ignores the setText calls made by getView while binding.
                if (!disableTextChangeListener) {
                    // Uses focusPosition rather than a captured position, because the single
                    // watcher on a recycled EditText was created for whichever row first used that
                    // view.
                    attrList.get(focusPosition).setValue(s.toString());
                    if (mCallBack != null) {
                        mCallBack.onAttrSet(focusPosition, s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * A new listener is created on every bind, so the click throttle state starts fresh each time
     * the row is rebound.
     */
    private void setScanCodeOnClickListener(ImageView btnScanCode, final AttributeBean attributeBean,int index) {

        btnScanCode.setOnClickListener(new View.OnClickListener() {
            // The minimum gap between accepted taps, in milliseconds.
            public static final int MIN_CLICK_DELAY_TIME = 2000;
            private int attIndex = index;
            private long lastClickTime = 0;
           @Override
             public void onClick(View view) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // lastClickTime starts at 0, so the first tap always passes. For example, taps at
                // t and t+1500 ms post only one event, while a tap at t+2100 ms posts another.
                if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = currentTime;
                    // The type is checked at click time, and the event carries only the row index.
                    if (AttrType.ATTR_TYPE_QR.getType().equals(attributeBean.type)) {
                        EventBus.getDefault().post(new BusEventStartQR(attIndex));
                    }else  if (AttrType.ATTR_TYPE_OCR.getType().equals(attributeBean.type)) {
                        EventBus.getDefault().post(new BusEventStartOcr(attIndex));
                    }
                }
            }
        });
    }

    private void setAttrOnClickListener(final int position, final TextView tvAttr) {
        final AttributeBean attributeBean = attrList.get(position);

        // Rows of other types get no listener here.
        if ((attributeBean.getArray() != null && attributeBean.getArray())
                || AttrType.ATTR_TYPE_OCR.getType().equals(attributeBean.type)
                || AttrType.ATTR_TYPE_DATE.getType().equals(attributeBean.type)
                || AttrType.ATTR_TYPE_ENUM.getType().equals(attributeBean.type)) {
            tvAttr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Enum is tested first, so an array-valued enum opens the multi-select picker
                    // rather than MultiTextDialog. Only array rows of no listed type reach the
                    // last branch.
                    if (AttrType.ATTR_TYPE_ENUM.getType().equals(attributeBean.type)) {
                        List<String> options = attributeBean.getOptions();
                        // With no options, the tap does nothing.
                        if (options != null && options.size() > 0) {
                            setDataPick(options, position, tvAttr, (attributeBean.getArray() != null && attributeBean.getArray()));
                        }
                    } else if (AttrType.ATTR_TYPE_DATE.getType().equals(attributeBean.type)) {
                        setDatePick(position, tvAttr);
                    } else if (AttrType.ATTR_TYPE_OCR.getType().equals(attributeBean.type)) {
                        setOcrInfo(position, tvAttr);
                    } else if (attributeBean.getArray() != null && attributeBean.getArray()) {
                        ArrayList<String> dataList = null;
                        // An empty value, or JSON that fails to parse, leaves dataList null, and
                        // it is then replaced by an empty list.
                        String tvData = attributeBean.getValue();
                        if (!TextUtils.isEmpty(tvData)) {
                            try {
                                Gson gson = new Gson();
                                dataList = gson.fromJson(tvData, new TypeToken<List<String>>() {
                                }.getType());
                            } catch (Exception e) {
                            }
                        }
                        if (dataList == null) {
                            dataList = new ArrayList<>();
                        }
                        // Adds a blank field for a new entry unless 10 entries already exist. For
                        // example, 3 stored values open the dialog with 4 fields.
                        if (dataList.size() < 10) {
                            dataList.add("");
                        }

                        MultiTextDialog dialog = new MultiTextDialog(mContext, attributeBean.getDesc(),
                                dataList, true, new MultiTextDialog.OnDoneListener() {
                            @Override
                            public void onDone(List<String> dataList) {
                                if (dataList != null) {
                                    // Iterator.remove drops blank entries without a
                                    // ConcurrentModificationException.
                                    Iterator<String> it = dataList.iterator();
                                    while (it.hasNext()) {
                                        String attr = it.next();
                                        if (TextUtils.isEmpty(attr)) {
                                            it.remove();
                                        }
                                    }
                                    // If every entry was blank, the stored value is the empty
                                    // string rather than "[]".
                                    String value = "";
                                    if (dataList.size() > 0) {
                                        Gson gson = new Gson();
                                        value = gson.toJson(dataList);
                                    }
                                    attrList.get(position).setValue(value);
                                    if (mCallBack != null) {
                                        mCallBack.onAttrSet(position, value);
                                    }
                                    // Redraws so that the TextView shows the list through
                                    // getFormatValue.
                                    notifyDataSetChanged();
                                }

                            }
                        });
                        dialog.show();
                    }
                }
            });
        }

    }


    /**
     * Each option string serves as both the key and the label of a MustacheBean.
     */
    private void setDataPick(List<String> data, final int position, final TextView tvAttr, boolean isMultiple) {
        final AttributeBean attributeBean = attrList.get(position);

        List<MustacheBean> list = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            MustacheBean mustacheBean = new MustacheBean();
            mustacheBean.key = data.get(i);
            mustacheBean.desc = data.get(i);
            list.add(mustacheBean);
        }

        // In single-choice mode, the stored value itself is the preselected key.
        String selectedKeys = attrList.get(position).value;
        // In multi-choice mode, the stored JSON array is turned into a comma-joined key string;
        // for example, ["a","b"] gives "a,b". Gson returns null for an empty value, and bad JSON
        // falls back to an empty list, so both mean nothing is preselected.
        if (isMultiple) {
            List<String> chooseList;
            try {
                Gson gson = new Gson();
                chooseList = gson.fromJson(attrList.get(position).value, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                chooseList = new ArrayList<>();
            }
            StringBuilder builder = new StringBuilder("");
            if (chooseList != null && chooseList.size() > 0) {
                for (int i = 0; i < chooseList.size(); i++) {
                    builder.append(chooseList.get(i)).append(',');
                }
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            selectedKeys = builder.toString();
        }

        final MustacheBase mustacheBaseOptions = new MustacheBase();
        mustacheBaseOptions.selected = selectedKeys;
        // selected must be set before init and showDataPickDialog so that the dialog opens with
        // those keys chosen.
        mustacheBaseOptions.init(mContext, list);
        mustacheBaseOptions.showDataPickDialog(mFragmentManager, String.format(mContext.getResources().getString(R.string.mustache_data_title),
                attributeBean.desc), true, isMultiple, new OnMustacheDataPickedListener() {
            @Override
            public void back() {

            }

            @Override
            public void onMustacheDataPicked(Set<Map.Entry<String, String>> dataSet,
                                             String selectedKeys, String selectedValues) {
                // In single-choice mode, the picked keys are stored as they are. In multi-choice
                // mode, the picked values are collected into a JSON array, and if none remain,
                // value stays as selectedKeys.
                String value = selectedKeys;
                if (isMultiple) {
                    List<String> dataList = new ArrayList<>();
                    for (Map.Entry<String, String> entry : dataSet) {
                        dataList.add(entry.getValue());
                    }
                    // i-- after a removal makes the loop recheck the element that shifted into
                    // slot i.
                    for (int i = 0; i < dataList.size(); i++) {
                        if (TextUtils.isEmpty(dataList.get(i))) {
                            dataList.remove(i);
                            i--;
                        }
                    }
                    if (dataList.size() > 0) {
                        Gson gson = new Gson();
                        value = gson.toJson(dataList);
                    }
                }

                mustacheBaseOptions.selected = value;
                // The TextView briefly shows the raw value; notifyDataSetChanged then rebinds the
                // row, formatting array values through getFormatValue.
                tvAttr.setText(value);
                attrList.get(position).value = value;
                if (mCallBack != null) {
                    mCallBack.onAttrSet(position, value);
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Stores the picked date string exactly as the dialog returns it. Unlike the other dialogs,
     * this path updates the TextView directly and does not call notifyDataSetChanged.
     */
    private void setDatePick(final int position, final TextView tvAttr) {
        DatePickDialog dialog = new DatePickDialog(mContext, new DatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(String date) {
                tvAttr.setText(date);
                attrList.get(position).value = date;
                if (mCallBack != null) {
                    mCallBack.onAttrSet(position, date);
                }
            }
        });
        dialog.show();
    }

    /**
     * Wraps each OCR sub-field in a temporary string-type AttributeBean, copying its key,
     * description and value plus the parent row's required flag, for display in OcrDialog.
     */
    private void setOcrInfo(final int position, final TextView tvAttr) {
        List<AttributeBean> orcAttrList = new ArrayList<>();
        AttributeBean attribute = attrList.get(position);

        List<AttrOcrAttr> ocrInfoList = attribute.getAttrOcr();
        // A row without sub-fields opens no dialog.
        if (ocrInfoList == null || ocrInfoList.size() == 0) {
            return;
        }
        for (AttrOcrAttr attrOcrAttr : ocrInfoList) {
            AttributeBean attributeBean = new AttributeBean();
            attributeBean.setType(AttrType.ATTR_TYPE_STR.getType());
            attributeBean.setKey(attrOcrAttr.getKey());
            attributeBean.setDesc(attrOcrAttr.getDesc());
            attributeBean.setValue(attrOcrAttr.getValue());
            attributeBean.setRequired(attribute.required);
            orcAttrList.add(attributeBean);
        }

        OcrDialog dialog = new OcrDialog(mContext, String.format(mContext.getResources().getString(R.string.mustache_ocr_title), attrList.get(position).desc),
                orcAttrList, new OcrDialog.OnValueChangeListener() {
            @Override
            public void valueChanged(int dataPos, String data) {
                // dataPos indexes the parent's attrOcr list, which lines up with orcAttrList
                // because that list was built from it in the same order. The callback receives
                // only the changed sub-value, and the joined value is rebuilt when getView runs
                // after notifyDataSetChanged.
                attrList.get(position).getAttrOcr().get(dataPos).setValue(data);
                if (mCallBack != null) {
                    mCallBack.onAttrSet(position, data);
                }
                notifyDataSetChanged();
            }
        });
        dialog.show();
    }

    public void update(int position, String newValue) {
        // An out-of-range position or a null list is silently ignored.
        if (attrList != null && attrList.size() > position && position >= 0) {
            String values = "";
            // Array rows append the new value to the stored JSON list; for example, ["a"] plus "b"
            // gives ["a","b"]. Other rows replace their value.
            if (attrList.get(position).getArray() != null && attrList.get(position).getArray()) {
                String oldValue = attrList.get(position).getValue();
                Gson gson = new Gson();
                try {
                    List<String> valueList;
                    if (TextUtils.isEmpty(oldValue)) {
                        valueList = new ArrayList<>();
                    } else {
                        valueList = gson.fromJson(oldValue, new TypeToken<List<String>>() {
                        }.getType());
                    }
                    valueList.add(newValue);
                    values = gson.toJson(valueList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                values = newValue;
            }
            attrList.get(position).setValue(values);
            if (mCallBack != null) {
                mCallBack.onAttrSet(position, values);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the row index and the value just written, from typing, the pickers, the OCR dialog
     * and update.
     */
    public interface CallBack {
        void onAttrSet(int position, String value);
    }


}
