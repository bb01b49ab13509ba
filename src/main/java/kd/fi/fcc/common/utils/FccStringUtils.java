/*
 * Turns a result's filter text into query filters, and cuts ids and filter text to fit
 * 255-character tag columns.
 */
package kd.fi.fcc.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * 集成服务结果文本处理
 */
public class FccStringUtils {

    /**
     * 显示列长度
     */
    private static final int TAG_LENGTH = 255;

    /**
     * Builds the filters from a service's customparam text, a JSON array of
     * {"property", "cp", "value"}.
     */
    public static QFilter[] parseQFilters(String customParam) {
        JSONArray array = JSON.parseArray(customParam);
        // Builds one filter per array element, in order; "[]" gives an empty filter array.
        QFilter[] filters = new QFilter[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JSONObject filter = array.getJSONObject(i);
            // value keeps its parsed JSON type, so 'C' stays a String and 3 stays an Integer.
            filters[i] = new QFilter(filter.getString("property"), filter.getString("cp"), filter.get("value"));
        }
        return filters;
    }

    /**
     * 截取前 length 个字符，null 返回 null
     */
    public static String getSubString(String text, int length) {
        // With length 255, a 300-character text returns its first 255 characters, and a
        // 255-character text comes back as it is.
        if (text == null || text.length() <= length) {
            return text;
        }
        return text.substring(0, length);
    }

    public static String getIdsTag(String ids) {
        return getSubString(ids, TAG_LENGTH);
    }

    public static String getQFilterTag(String customParam) {
        return getSubString(customParam, TAG_LENGTH);
    }
}
