package com.elvibex.vcs.mustache.listener;

import java.util.Map;
import java.util.Set;

/**
 * Called with the enum items offered for picking, any extra data passed back, and the value of the
 * item to preselect.
 */
public interface OnMustacheDataPickedListener {
    /**
     * datas 枚举项数据
     * extras 返回的一些额外的数据
     * value 默认选中的枚举项的value
     */
    void onMustacheDataPicked(Set<Map.Entry<String, String>> datas, String extras, String value);

    /**
     * 点击后退按钮
     */
    void back();
}
