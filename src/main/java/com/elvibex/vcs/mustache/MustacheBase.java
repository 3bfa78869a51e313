/*
 * Holds a key-to-description lookup built from MustacheBean items and turns key strings into
 * display text. init stores the application context and fills mCacheDataMap once; the getData
 * overloads read that map and fall back to a default resource string. A comma-separated key list
 * is first summed into a single key, so keys behave like bit flags. The selected field feeds the
 * no-key getData calls and the pick dialog. Parceling writes no fields, and unparceling yields a
 * fresh empty instance.
 */
package com.elvibex.vcs.mustache;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.elvibex.vcs.R;
import com.elvibex.vcs.mustache.dialog.MustacheDataPickDialog;
import com.elvibex.vcs.mustache.listener.OnMustacheDataPickedListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据处理
 */
public class MustacheBase implements Serializable, Parcelable {
    /**
     * Keeps the list passed to init; getCacheDataList reads it instead of the map.
     */
    private List<MustacheBean> dataList;
    protected Context mContext;
    /**
     * Insertion-ordered, so iteration follows the dataList order; a repeated key overwrites the
     * earlier description but keeps its first position.
     */
    protected LinkedHashMap<String, String> mCacheDataMap = new LinkedHashMap<>();
    /**
     * Starts empty, so the no-argument getData returns the default string until setSelected is
     * called.
     */
    public String selected = "";

    /**
     * 通过该方法初始化数据
     * 已有数据时不再重复加载
     * 再次加载数据，请继承此类重写此方法
     */
    public void init(Context mContext, List<MustacheBean> dataList) {
        // The application context is stored; getData(String...) and the title-id dialog overload
        // need it for resources, so they fail before init.
        this.mContext = mContext.getApplicationContext();
        this.dataList = dataList;
        // The map is only built while it is empty, so a second init with a new list updates
        // dataList but not the lookup.
        if (mCacheDataMap.size() <= 0)
            mCacheDataMap = loadData(dataList);
    }

    /**
     * 转换数据集合
     *
     * @param dataList
     * @return
     */
    public LinkedHashMap<String, String> loadData(List<MustacheBean> dataList) {
        LinkedHashMap<String, String> mDataCacheMap = new LinkedHashMap<>();
        for (MustacheBean mustacheBean : dataList)
            mDataCacheMap.put(mustacheBean.key, mustacheBean.desc);
        return mDataCacheMap;
    }

    /**
     * Returns a direct hit for the integer key; otherwise it treats keys as a bit mask and joins
     * the descriptions of every overlapping key. Example with {"1":A,"2":B,"4":C}, keys 5 and sep
     * ",": 1 and 4 match, data is "A, C, ", and dropping the last 2 chars gives "A, C". Blank keys
     * are skipped; a non-numeric key makes parseInt throw. No match returns defaultStr.
     */
    protected String getMustacheData(Integer keys, String sep,
                                     String defaultStr) {
        String keyStr = keys + "";
        if (mCacheDataMap.containsKey(keyStr))
            return mCacheDataMap.get(keyStr);

        String data = "";
        for (String key : mCacheDataMap.keySet()) {
            if (TextUtils.isEmpty(key.trim()))
                continue;
            int k = Integer.parseInt(key);
            if (isContains(keys, k))
                data += mCacheDataMap.get(key) + sep + " ";
        }

        if (!TextUtils.isEmpty(data)) {
            if (data.endsWith(sep + " ")) {
                defaultStr = data.substring(0, data.length() - 2);
            } else {
                defaultStr = data;
            }
        }
        return defaultStr;
    }

    public Map<String, String> getCacheDataMap() {
        return mCacheDataMap;
    }


    /***
     * 取数据集列表
     *
     * @return
     */
    public List<Map.Entry<String, String>> getCacheDataList() {
        // Builds one single-entry map entry per dataList item, in list order, so repeated keys
        // stay separate; clearing the map after each item leaves exactly one entry for the next
        // iterator().next().
        List<Map.Entry<String, String>> dataList = new ArrayList<Map.Entry<String, String>>(this.dataList.size());
        Map<String, String> map = new HashMap<>();
        for (MustacheBean mustacheBean : this.dataList) {
            map.put(mustacheBean.key, mustacheBean.desc);
            dataList.add(map.entrySet().iterator().next());
            map.clear();
        }
        return dataList;
    }

    /**
     * 取key值获取指定的数据集
     *
     * @param keys "1,2,4"
     * @return
     */
    public Set<Map.Entry<String, String>> getDataSetByKeys(String keys) {
        // An empty keys string gives an empty set. Otherwise, entries whose key exactly equals one
        // comma-split piece are kept, in map order: "4,1" over map order 1,2,4 yields 1 then 4.
        // Pieces are not trimmed, so " 2" never matches "2".
        Set<Map.Entry<String, String>> set;

        if (TextUtils.isEmpty(keys)) {
            set = new HashSet<>();
        } else {

            set = new LinkedHashSet<>();
            String[] keysArray = keys.split(",");
            List<String> keysList = Arrays.asList(keysArray);

            for (Map.Entry<String, String> entry : mCacheDataMap.entrySet()) {
                if (keysList.contains(entry.getKey())) {
                    set.add(entry);
                }
            }
        }
        return set;
    }

    public String getData() {
        return getData(selected);
    }

    public String getData(int type) {
        return getData(selected, type);
    }

    public String getData(int type, String defaultStr) {
        return getData(selected, type, defaultStr);
    }

    public String getData(String keys) {
        String defaultStr = mContext.getResources().getString(R.string.mustache_data_default_value);

        // A summed list like "1,2,8" becomes the single key "11", which is looked up directly,
        // with no bit splitting as in getMustacheData.
        if (!TextUtils.isEmpty(keys)) {
            // 此处若为"XX,XX,XX"格式，辅助计算后为Int型
            if(keys.contains(",")) keys = getKeySum(keys);
            return getData(keys, -1, defaultStr);
        }
        return defaultStr;
    }

    public String getData(String keys, int type) {
        String defaultStr = mContext.getResources().getString(R.string.mustache_data_default_value);
        if (!TextUtils.isEmpty(keys))
            return getData(keys, type, defaultStr);
        return defaultStr;
    }

    public String getData(String keys, int type, String defaultStr) {
        // The literal string "null" is treated like an empty key; the type argument is not read
        // here.
        if (!TextUtils.isEmpty(keys) && !"null".equals(keys)) {
            // 此处若为"XX,XX,XX"格式，辅助计算后为Int型
            if(keys.contains(",")) keys = getKeySum(keys);
            if (mCacheDataMap.containsKey(keys)) return mCacheDataMap.get(keys);
        }

        return defaultStr;
    }

    /**
     *  辅助计算key总计
     *
     * @param keys  (1,2,8)
     * @return  （"11"）
     */
    private String getKeySum(String keys){
        // Blank and "null" pieces are skipped: "1,,2" gives "3", and an all-blank list gives "0".
        // A non-numeric piece makes parseInt throw.
        int sum = 0;
        String[] keysArray = keys.split(",");
        for(String key : keysArray){
            if (key != null && !TextUtils.isEmpty(key) && !"null".equals(key)) {
                sum+=Integer.parseInt(key);
            }
        }
        return sum+"";
    }

    /**
     * 根据ID获取数据Entry
     *
     * @param key 数据ID
     * @return
     */
    public Map.Entry<String, String> getDataEntryByKey(String key) {
        // Returns null when the key is absent; otherwise the pair is copied into a new
        // single-entry map, so the returned entry is separate from mCacheDataMap.
        Map.Entry<String, String> entry = null;
        if (mCacheDataMap.containsKey(key)) {
            Map<String, String> map = new HashMap<>();
            map.put(key, mCacheDataMap.get(key));
            entry = map.entrySet().iterator().next();
        }
        return entry;
    }

    protected boolean isContains(int total, int key) {

        // True when any bit is shared: total 5 with key 4 gives 4 (true), and with key 2 gives 0
        // (false); key 0 never matches.
        return ((key & total) > 0);
    }

    /**
     * 数据选择框
     *
     * @param isCancelable 是否可取消
     */
    public void showDataPickDialog(FragmentManager fragmentManager, String title, boolean isCancelable,
                                   boolean isMultiSelect, OnMustacheDataPickedListener listener) {
        // The dialog gets this instance and the current selected keys, then its cancelable flag
        // and listener are set before it is shown under a fixed tag.
        MustacheDataPickDialog mMustacheDataPickDialog = MustacheDataPickDialog.getInstance(this, title, isCancelable,
                isMultiSelect, selected);
        mMustacheDataPickDialog.isCancelable = isCancelable;
        mMustacheDataPickDialog.mOnMustacheDataPickedListener = listener;
        mMustacheDataPickDialog.show(fragmentManager, "MustacheDataPickDialog");
    }

    public void showDataPickDialog(FragmentManager fragmentManager, int title, boolean isMultiSelect,
                                   OnMustacheDataPickedListener listener) {
        // The title resource id is resolved through mContext, so init must have run; the dialog is
        // cancelable.
        showDataPickDialog(fragmentManager, mContext.getResources().getString(title), true, isMultiSelect, listener);
    }

    public void showDataPickDialog(FragmentManager fragmentManager, String title, boolean isMultiSelect,
                                   OnMustacheDataPickedListener listener) {
        showDataPickDialog(fragmentManager, title, true, isMultiSelect, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, matching CREATOR, which rebuilds an empty instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected static final Parcelable.Creator<MustacheBase> CREATOR = new Parcelable.Creator<MustacheBase>() {
        @Override
        public MustacheBase createFromParcel(Parcel in) {
            return new MustacheBase();
        }

        @Override
        public MustacheBase[] newArray(int size) {
            return new MustacheBase[size];
        }
    };

    /**
     * Returns this for chaining; the new keys are used by the no-argument getData calls and the
     * next dialog shown.
     */
    public MustacheBase setSelected(String key) {
        this.selected = key;
        return this;
    }
}
