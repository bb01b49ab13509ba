/*
 * Stand-in for the host platform's DynamicObject: a data entity as a property map, read by dotted
 * paths through references such as "plan.id"; an entry that is asked for and missing starts empty.
 */
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class DynamicObject extends LinkedHashMap<String, Object> {
    private final String entityName;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public Object get(Object path) {
        String name = (String) path;
        int dot = name.indexOf('.');
        if (dot < 0 || containsKey(name)) {
            return super.get(name);
        }
        Object head = super.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        put(name, value);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * A date, epoch milliseconds, or text as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss.
     */
    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(name + ": " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) computeIfAbsent(name, key -> new DynamicObjectCollection());
    }
}
