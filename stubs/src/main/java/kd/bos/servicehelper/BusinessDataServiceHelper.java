/*
 * Stand-in for the host platform's BusinessDataServiceHelper, over the data store here: one
 * in-memory list of objects per entity name, in STORE. Loads return copies of every property.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();

    /**
     * The stored objects themselves that match all filters.
     */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyList()).stream()
                .filter(object -> Arrays.stream(filters).allMatch(filter -> filter.matches(object)))
                .collect(Collectors.toList());
    }

    /**
     * selectProperties is ignored in this stub, so each returned copy carries every stored
     * property, unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject object : find(entityName, filters)) {
            copies.add((DynamicObject) new CloneUtils(false, false).clone(object));
        }
        return copies.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * This stub keeps no cache and reads the store exactly as loadSingle does.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
