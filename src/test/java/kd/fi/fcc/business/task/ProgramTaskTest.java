/*
 * Drives ProgramTask through Scheduler.run and reads the resulting state: task-flow entry rows in
 * the fi table, saved fcc_execute_task_log entities and the task's customData. One test replays
 * the example batch. The others build a one-entry input from small JSON helpers, where each
 * service's parameter defaults set what its answer carries, such as status and message. They then
 * check the entry's status code, the row lists in customData and the log.
 */
package kd.fi.fcc.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.Scheduler;

import org.junit.Test;

public class ProgramTaskTest {
    /**
     * Entry row id used by runOne; its row starts with status A.
     */
    private static final long ENTRY = 10000000001L;
    private Map<String, Object> state;

    private Row row(long entryId) {
        List<Row> rows = ((Map<String, List<Row>>) state.get("fi")).get("t_fcc_checkflow_det_entry");
        return rows.stream().filter(row -> row.getLong("fentryid") == entryId).findFirst().get();
    }

    private List<DynamicObject> logs() {
        return ((Map<String, List<DynamicObject>>) state.get("entities")).getOrDefault("fcc_execute_task_log", Collections.emptyList());
    }

    private Map<String, Object> customData() {
        return (Map<String, Object>) state.get("customData");
    }

    @Test
    public void theExampleBatchRunsInPrerequisiteOrder() throws Exception {
        state = Scheduler.run(JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/program-task.json")), StandardCharsets.UTF_8)));
        // Row 1 passes: status C, the running user 1001 as executor, and an end time set.
        assertEquals("C", row(1000000000001L).getString("ftaskstatus"));
        assertEquals(Long.valueOf(1001), row(1000000000001L).getLong("fexecutorid"));
        assertNotNull(row(1000000000001L).get("ftrueendtime"));
        assertEquals("D", row(1000000000002L).getString("ftaskstatus"));
        assertEquals("E", row(1000000000003L).getString("ftaskstatus"));
        assertEquals("A", row(1000000000004L).getString("ftaskstatus"));
        assertEquals(Collections.singletonList(1), customData().get("successRows"));
        assertEquals(Collections.singletonList(2), customData().get("warnRows"));
        assertEquals(Collections.singletonList(3), customData().get("failedRows"));
        // There are three logs for rows 1 to 3, and the first log holds two entry rows.
        assertEquals(3, logs().size());
        assertEquals("PASS", logs().get(0).getString("taskstatus"));
        assertEquals(2, logs().get(0).getDynamicObjectCollection("entryentity").size());
        assertEquals("报表检查：有2张报表未上报", logs().get(1).getString("taskmessage"));
        // The third message starts with a prefix and reports that the service 应付结账 is disabled.
        assertTrue(logs().get(2).getString("taskmessage").startsWith("应付结账：集成服务“应付结账”已禁用"));
    }

    /**
     * One service parameter: its type, its number and the default text that the task converts to
     * that type.
     */
    private static String param(String datatype, String number, String value) {
        return "{'datatype':'" + datatype + "','paramnumber':'" + number + "','paramdefault':'" + value + "'}";
    }

    /**
     * Service number id, enabled, with interface S and method m; more is spliced in before
     * paramentry, for example a preservice list or the asynchronous flag.
     */
    private static String service(long id, String more, String... params) {
        return "{'service':{'id':" + id + ",'name':'服务" + id + "','enable':'1','serviceinterface':'S','servicemethod':'m',"
                + "'bizcloud':{'number':'FI'},'bizapp':{'number':'GL'}" + more + ",'paramentry':[" + String.join(",", params) + "]}}";
    }

    /**
     * Every entry points to checkout task 10000000006 and flow detail 10000000002, with
     * organisation ids of 3.
     */
    private static String entry(long entryId, int rowNum) {
        return "{'entryId':" + entryId + ",'rowNum':" + rowNum + ",'taskId':10000000006,'checkoutflowid':10000000002,"
                + "'eorgid':3,'ebizorgid':3,'group':'FI','bizid':'GL'}";
    }

    /**
     * Input for one run: the entries, the given flow details, checkout task 10000000006 holding
     * the services, and two flow rows, ENTRY and 10000000003, both at A.
     */
    private void run(String flowDetails, String entries, String... services) throws Exception {
        state = Scheduler.run(JSON.parseObject("{'task':'kd.fi.fcc.business.task.ProgramTask','taskId':'t','userId':1001,"
                + "'params':{'dynamicObjects':[" + entries + "]},'entities':{'fcc_checkout_flow_detail':[" + flowDetails + "],"
                + "'fcc_checkout_task':[{'id':10000000006,'entryentity':[" + String.join(",", services) + "]}]},"
                + "'fi':{'t_fcc_checkflow_det_entry':[{'fentryid':" + ENTRY + ",'ftaskstatus':'A'},{'fentryid':10000000003,'ftaskstatus':'A'}]}}"));
    }

    private void runOne(String... services) throws Exception {
        // Flow detail 10000000002 with plan 7 and a single entry, row 1.
        run("{'id':10000000002,'plan':{'id':7}}", entry(ENTRY, 1), services);
    }

    @Test
    public void notStartAndDoingAnswersStopTheTask() throws Exception {
        // Service 9 has service 8 as its prerequisite; service 8 answers NOT_START, and the log
        // holds only its entry row.
        runOne(service(8, "", param("string", "status", "NOT_START")), service(9, ",'preservice':[{'fbasedataid_id':8}]"));
        assertEquals("A", row(ENTRY).getString("ftaskstatus"));
        assertNull(row(ENTRY).get("ftruestarttime"));
        // NOT_START resets the entry: status A, no start time and executor 0.
        assertEquals(Long.valueOf(0), row(ENTRY).getLong("fexecutorid"));
        assertEquals(Collections.singletonList(1), customData().get("notStartRows"));
        assertEquals("NOT_START", logs().get(0).getString("taskstatus"));
        assertEquals(1, logs().get(0).getDynamicObjectCollection("entryentity").size());

        // A DOING answer leaves the entry at B and lists row 1 under doingRows.
        runOne(service(8, "", param("string", "status", "DOING")));
        assertEquals("B", row(ENTRY).getString("ftaskstatus"));
        assertEquals(Collections.singletonList(1), customData().get("doingRows"));
        assertEquals("DOING", logs().get(0).getString("taskstatus"));
    }

    @Test
    public void anErrorAnswerFailsTheTaskWithTheServiceMessage() throws Exception {
        runOne(service(8, "", param("string", "status", "ERROR"), param("string", "message", "未结账")));
        assertEquals("E", row(ENTRY).getString("ftaskstatus"));
        assertEquals(Collections.singletonList(1), customData().get("failedRows"));
        assertEquals("ERROR", logs().get(0).getString("taskstatus"));
        // The service's own message becomes the log's task message.
        assertEquals("未结账", logs().get(0).getString("taskmessage"));
    }

    @Test
    public void anAsynchronousServiceLeavesTheStatusToTheService() throws Exception {
        runOne(service(8, ",'isasynchronous':true", param("string", "status", "PASS")));
        // For an asynchronous service the PASS answer is not applied: the entry stays B and its
        // log row is marked send.
        assertEquals("B", row(ENTRY).getString("ftaskstatus"));
        assertEquals("send", logs().get(0).getDynamicObjectCollection("entryentity").get(0).getString("asynchronousstatus"));
    }

    @Test
    public void theStatusSyncServiceAnswerIsTheEntryStatus() throws Exception {
        // The only [ in a service string without more is the one after paramentry, so the replace
        // puts syncTaskStatus first among the parameters.
        runOne(service(8, "", param("string", "status", "PASS")).replace("'S','servicemethod':'m'",
                "'FccTaskStatusSyncService','servicemethod':'syncTaskStatus'").replace("[", "[" + param("string", "syncTaskStatus", "D") + ","));
        assertEquals("D", row(ENTRY).getString("ftaskstatus"));
        assertEquals("D", ((Map<Integer, Map<String, Object>>) customData().get("dateMap")).get(1).get("syncTaskStatus"));
    }

    @Test
    public void parametersAreConvertedToTheirDatatypes() throws Exception {
        // The int, long, datetime and stringArr defaults become an executor id, epoch
        // milliseconds, a date and a list.
        runOne(service(8, "", param("string", "status", "PASS"), param("int", "executor", "77"),
                param("long", "executeStartTime", "0"), param("datetime", "executeEndTime", "2026-12-01"), param("stringArr", "ids", "1,2")));
        assertEquals(Long.valueOf(77), row(ENTRY).getLong("fexecutorid"));
        assertEquals(new Timestamp(0), row(ENTRY).get("ftruestarttime"));
        // A date-only value reads back as midnight of that day.
        assertEquals(Timestamp.valueOf("2026-12-01 00:00:00"), row(ENTRY).get("ftrueendtime"));
        // The list is stored in Java's list text form, with a space after each comma.
        assertEquals("[1, 2]", logs().get(0).getDynamicObjectCollection("entryentity").get(0).getString("ids_tag"));
    }

    @Test
    public void aBadIntDefaultFailsTheEntry() throws Exception {
        runOne(service(8, "", param("int", "count", "many")));
        assertEquals("E", row(ENTRY).getString("ftaskstatus"));
        assertEquals(Collections.singletonList(1), customData().get("failedRows"));
        // The NumberFormatException from "many" is caught for this entry alone, which fails it
        // with the exception text as the message.
        assertTrue(logs().get(0).getString("taskmessage").startsWith("java.lang.NumberFormatException"));
    }

    @Test
    public void anExceptionOutsideTheEntryEndsTheLoop() throws Exception {
        // With no flow detail the failure happens outside an entry's own handling. Entry 1 is
        // marked E and entry 2 is never reached; the counters show one success and one failure,
        // and failedRows stays empty.
        run("", entry(ENTRY, 1) + "," + entry(10000000003L, 2), service(8, "", param("string", "status", "PASS")));
        assertEquals(1, customData().get("successCount"));
        assertEquals(1, customData().get("failureCount"));
        assertEquals("E", row(ENTRY).getString("ftaskstatus"));
        assertEquals("A", row(10000000003L).getString("ftaskstatus"));
        assertEquals(Arrays.asList(), customData().get("failedRows"));
    }
}
