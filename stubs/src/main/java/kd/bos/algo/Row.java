/*
 * Stand-in for the host platform's Row: one row of a DataSet, its column names read in any case.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

public class Row extends TreeMap<String, Object> {

    public Row(Map<String, Object> values) {
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(values);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
