/*
 * Stand-in for the host platform's scheduler: runs one scheduler job from a JSON input on a fresh
 * host (task, taskId, userId, appParams, entities, fi rows, params; see the README), waits for
 * the threads the job started, and prints the state after the run as JSON.
 */
package kd.bos.schedule.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class Scheduler {
    private static final DBRoute FI = DBRoute.of("fi");

    public static void main(String[] args) throws Exception {
        String input = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Map<String, Object> state = run(JSON.parseObject(input, Feature.OrderedField));
        System.out.println(JSON.toJSONString(state, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString));
    }

    public static Map<String, Object> run(JSONObject input) throws Exception {
        BusinessDataServiceHelper.STORE.clear();
        AppCache.ALL.clear();
        SystemParamServiceHelper.PARAMS.clear();
        ExecutorService.STOPPED.clear();
        List<String> tables = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("Scheduler", FI, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            ds.forEach(row -> tables.add(row.getString("TABLE_NAME").toLowerCase()));
        }
        for (String table : tables) {
            DB.update(FI, "DELETE FROM " + table, new Object[0]);
        }
        SystemParamServiceHelper.PARAMS.putAll(section(input, "appParams"));
        section(input, "entities").forEach((entityName, objects) -> {
            List<DynamicObject> stored = BusinessDataServiceHelper.STORE.computeIfAbsent(entityName, key -> new ArrayList<>());
            for (Object object : (List<?>) objects) {
                stored.add(toObject(entityName, (Map<String, Object>) object));
            }
        });
        section(input, "fi").forEach((table, rows) -> {
            for (Object row : (List<?>) rows) {
                Map<String, Object> values = (Map<String, Object>) row;
                String marks = String.join(",", Collections.nCopies(values.size(), "?"));
                DB.update(FI, "INSERT INTO " + table + " (" + String.join(",", values.keySet()) + ") VALUES (" + marks + ")",
                        values.values().toArray());
            }
        });

        RequestContext requestContext = RequestContext.copyAndSet(new RequestContext(input.getLongValue("userId")));
        AbstractTask task = (AbstractTask) Class.forName(input.getString("task")).newInstance();
        task.taskId = input.getString("taskId");
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        task.execute(requestContext, section(input, "params"));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join();
            }
        }

        Map<String, Object> state = new LinkedHashMap<>();
        state.put("progress", task.progress);
        state.put("customData", task.customData);
        state.put("cache", AppCache.ALL);
        state.put("stopped", ExecutorService.STOPPED);
        state.put("entities", BusinessDataServiceHelper.STORE);
        Map<String, List<Row>> fi = new LinkedHashMap<>();
        for (String table : tables) {
            List<Row> rows = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("Scheduler", FI, "SELECT * FROM " + table)) {
                ds.forEach(rows::add);
            }
            fi.put(table, rows);
        }
        state.put("fi", fi);
        return state;
    }

    private static Map<String, Object> section(JSONObject input, String name) {
        JSONObject section = input.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /**
     * A JSON object becomes a DynamicObject, an array of objects an entry (for "preservice" a
     * multi-reference field), and a "name" text an OrmLocaleValue.
     */
    public static DynamicObject toObject(String entityName, Map<String, Object> json) {
        DynamicObject object = new DynamicObject(entityName);
        json.forEach((name, value) -> object.set(name, toValue(name, value)));
        return object;
    }

    private static Object toValue(String name, Object value) {
        if (value instanceof Map) {
            return toObject(null, (Map<String, Object>) value);
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = "preservice".equals(name) ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            for (Object row : (List<?>) value) {
                rows.add(toObject(null, (Map<String, Object>) row));
            }
            return rows;
        }
        return "name".equals(name) && value instanceof String ? new OrmLocaleValue((String) value) : value;
    }
}
