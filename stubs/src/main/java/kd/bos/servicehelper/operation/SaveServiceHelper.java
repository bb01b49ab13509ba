/*
 * Stand-in for the host platform's SaveServiceHelper, over the data store here: inserts an object,
 * or replaces the stored one with its id; objects and entry rows without an id get a new one.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    /**
     * New ids in this stub come from an in-process counter seeded from the clock, not from the
     * platform's id generation service.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            assignIds(object);
            List<DynamicObject> stored = BusinessDataServiceHelper.STORE.computeIfAbsent(object.getEntityName(), key -> new ArrayList<>());
            DynamicObject copy = (DynamicObject) new CloneUtils(false, false).clone(object);
            int at = 0;
            while (at < stored.size() && stored.get(at).getLong("id") != object.getLong("id")) {
                at++;
            }
            if (at < stored.size()) {
                stored.set(at, copy);
            } else {
                stored.add(copy);
            }
        }
    }

    private static void assignIds(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", NEXT_ID.incrementAndGet());
        }
        for (Object value : object.values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }
}
