/*
 * Stand-in for the host platform's CloneUtils: a deep copy of a data entity. With
 * clearPrimaryKeyValue the ids of the copy and of its entry rows are cleared; referenced objects
 * keep theirs.
 */
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        return copy(source, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, boolean clearIds) {
        DynamicObject target = new DynamicObject(source.getEntityName());
        source.forEach((name, value) -> target.put(name, copyValue(value, clearIds)));
        if (clearIds) {
            target.remove("id");
        }
        return target;
    }

    private static Object copyValue(Object value, boolean clearIds) {
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, false);
        }
        if (value instanceof DynamicObjectCollection) {
            boolean references = value instanceof MulBasedataDynamicObjectCollection;
            DynamicObjectCollection rows = references ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(copy(row, clearIds && !references));
            }
            return rows;
        }
        return value;
    }
}
