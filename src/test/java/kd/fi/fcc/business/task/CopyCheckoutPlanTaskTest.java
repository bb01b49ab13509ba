/*
 * Runs CopyCheckoutPlanTask through Scheduler.run on the example input and inspects the returned
 * state: saved plans, stopped task ids and the fcc cache. One test copies the example plan; the
 * other sets planId to 1, which ends in a NullPointerException.
 */
package kd.fi.fcc.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.schedule.executor.Scheduler;

import org.junit.Test;

public class CopyCheckoutPlanTaskTest {

    private static JSONObject example() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/copy-checkout-plan.json")), StandardCharsets.UTF_8));
    }

    @Test
    public void theCopyIsSavedWithNewIdsAndTheTaskStops() throws Exception {
        Map<String, Object> state = Scheduler.run(example());
        List<DynamicObject> plans = ((Map<String, List<DynamicObject>>) state.get("entities")).get("fcc_checkout_plan");
        assertEquals(2, plans.size());
        DynamicObject plan = plans.get(0);
        DynamicObject copy = plans.get(1);
        // The copy gets fresh ids for itself and its entry rows, but keeps the number, the view
        // and each row's organisation.
        assertNotEquals(plan.getLong("id"), copy.getLong("id"));
        assertEquals(plan.getString("number"), copy.getString("number"));
        assertEquals(9000000000001L, copy.getLong("view.id"));
        DynamicObject row = copy.getDynamicObjectCollection("entryentity").get(1);
        assertNotEquals(7100000000002L, row.getLong("id"));
        assertEquals(3000000000002L, row.getLong("org.id"));
        // The worker stops the task after a successful save as well.
        assertEquals(Collections.singletonList("copy-checkout-plan-1"), state.get("stopped"));
        // A successful save leaves nothing in the cache.
        assertEquals(Collections.emptyMap(), state.get("cache"));
    }

    @Test
    public void aFailedCopyLeavesItsErrorInTheCacheAndTheTaskStops() throws Exception {
        JSONObject input = example();
        input.getJSONObject("params").put("planId", 1);
        Map<String, Object> state = Scheduler.run(input);
        // The key is the fixed prefix plus the task id, and the value is the exception's text.
        String error = (String) AppCache.ALL.get("fcc").get("CopyCheckoutPlanTask_errorcopy-checkout-plan-1");
        assertTrue(error.startsWith("java.lang.NullPointerException"));
        // Nothing is saved, yet the task is still stopped.
        assertEquals(1, ((Map<String, List<DynamicObject>>) state.get("entities")).get("fcc_checkout_plan").size());
        assertEquals(Collections.singletonList("copy-checkout-plan-1"), state.get("stopped"));
    }
}
