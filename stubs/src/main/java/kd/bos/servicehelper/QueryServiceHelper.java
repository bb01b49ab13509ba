/*
 * Stand-in for the host platform's QueryServiceHelper, over the data store here: a row per object,
 * or per entry row when a selected field lies in an entry (as "entryentity.othertaskid"; an object
 * with no entry rows gives one row with nulls there). A selected reference gives its id. The order
 * and top arguments are not applied.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        String[] fields = selectFields.replace(" ", "").split(",");
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : BusinessDataServiceHelper.find(entityName, filters)) {
            String entry = null;
            for (String field : fields) {
                int dot = field.indexOf('.');
                if (dot > 0 && object.get(field.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = field.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.emptyList() : object.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Map<String, Object> values = new HashMap<>();
                for (String field : fields) {
                    Object value = entry != null && field.startsWith(entry + ".")
                            ? (entryRow == null ? null : entryRow.get(field.substring(entry.length() + 1))) : object.get(field);
                    values.put(field, value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        return BusinessDataServiceHelper.find(entityName, filters).stream().map(object -> (Object) object.getLong("id"))
                .collect(Collectors.toList());
    }
}
