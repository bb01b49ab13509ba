/*
 * Stand-in for the host platform's QFilter: conditions joined by and, each "in" (over an array or a
 * collection) or else "=". A reference is compared by its id, numbers by value, and a date against
 * the stored date or its text.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[]{property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject object) {
        for (Object[] condition : conditions) {
            String property = (String) condition[0];
            Object value = condition[2];
            Collection<?> wanted = !"in".equals(condition[1]) ? Collections.singleton(value)
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (wanted.stream().noneMatch(one -> same(object, property, one))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(DynamicObject object, String property, Object wanted) {
        Object stored = object.get(property);
        if (stored instanceof DynamicObject) {
            stored = ((DynamicObject) stored).get("id");
        }
        if (stored == null || wanted == null) {
            return stored == wanted;
        }
        if (wanted instanceof Date) {
            return wanted.equals(object.getDate(property));
        }
        if (stored instanceof Number && wanted instanceof Number) {
            return new BigDecimal(stored.toString()).compareTo(new BigDecimal(wanted.toString())) == 0;
        }
        return stored.toString().equals(wanted.toString());
    }
}
