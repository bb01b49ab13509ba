/*
 * Tests TaskDoingTask by handing Scheduler.run a JSON job and checking the task rows it leaves
 * behind. The job holds one checkout plan for the current month, an org view with one leaf org,
 * one released flow detail whose taskentry holds the rows built by task and manual, and the
 * pretask records built by pre. run must come before task(long), because it fills the tasks field
 * that the lookup reads. In these tests "A" is a task not yet started and "B" a started one, and a
 * "C" row with a true end counts as an ended predecessor.
 */
package kd.fi.fcc.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.Scheduler;

import org.junit.Test;

public class TaskDoingTaskTest {
    /**
     * PAST is due on any run; FUTURE is not due on any run.
     */
    private static final String PAST = "2000-01-01 09:00:00";
    private static final String FUTURE = "2999-01-01 09:00:00";
    /**
     * Rows of the last run; null until run is first called, and replaced by each later call.
     */
    private List<DynamicObject> tasks;

    /**
     * Builds one taskentry row as single-quoted JSON, which fastjson accepts. pid names the parent
     * row by id and is 0 at the top here. With a null trueEnd the trueendtime key is left out, so
     * the row has no true end at all. For example, task(12, 11, "manual", "A", PAST, null) gives
     * {'id':12,'pid':11,'tasknumber':{'tasktype':'manual'},'taskstatus':'A','starttime':'2000-01-01
     * 09:00:00'}.
     */
    private static String task(int id, int pid, String type, String status, String start, String trueEnd) {
        return "{'id':" + id + ",'pid':" + pid + ",'tasknumber':{'tasktype':'" + type + "'},'taskstatus':'" + status
                + "','starttime':'" + start + "'" + (trueEnd == null ? "" : ",'trueendtime':'" + trueEnd + "'") + "}";
    }

    private static String manual(int id, String status, String start) {
        return task(id, 0, "manual", status, start, null);
    }

    /**
     * Builds one pretask record of flow 2 naming row id's predecessors, so pre(33, 31, 32) lists
     * othertaskid 31 and 32; with no ids the entry array is empty.
     */
    private static String pre(int id, int... preIds) {
        StringBuilder rows = new StringBuilder();
        for (int preId : preIds) {
            rows.append(rows.length() == 0 ? "" : ",").append("{'othertaskid':").append(preId).append('}');
        }
        return "{'flowid':2,'taskrowid':" + id + ",'entryentity':[" + rows + "]}";
    }

    /**
     * appParams and params are spliced in as raw JSON text, and pretasks as the body of an array,
     * so "" means no predecessors; callers join several records with commas.
     */
    private void run(String appParams, String params, String pretasks, String... taskRows) throws Exception {
        // The plan's month is taken from the clock, so it is always the first day of the month the
        // test runs in.
        String month = new SimpleDateFormat("yyyy-MM-01").format(new Date());
        Map<String, Object> state = Scheduler.run(JSON.parseObject("{'task':'kd.fi.fcc.business.task.TaskDoingTask','taskId':'t',"
                + "'userId':1,'appParams':" + appParams + ",'params':" + params + ",'entities':{"
                + "'fcc_checkout_plan':[{'id':7,'planstatus':'partrelease','method':'monthend','month':'" + month + "','view':{'id':9}}],"
                + "'bos_org_structure':[{'view':{'id':9},'org':{'id':3},'isleaf':true},{'view':{'id':9},'org':{'id':4},'isleaf':false}],"
                + "'fcc_checkout_flow_detail':[{'id':2,'plan':{'id':7},'org':{'id':3},'flowstatus':'release','taskentry':["
                + String.join(",", taskRows) + "]}],'fcc_checkout_pretasks':[" + pretasks + "]}}"));
        DynamicObject flow = ((Map<String, List<DynamicObject>>) state.get("entities")).get("fcc_checkout_flow_detail").get(0);
        tasks = flow.getDynamicObjectCollection("taskentry");
    }

    /**
     * Overload with a long parameter; an int literal widens to it. It throws
     * NoSuchElementException if no row has the id.
     */
    private DynamicObject task(long id) {
        return tasks.stream().filter(task -> task.getLong("id") == id).findFirst().get();
    }

    /**
     * Parses with the same pattern the rows use, in the local zone, so the times compare equal.
     */
    private static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
    }

    @Test
    public void dueManualTasksAndTheirTaskSetsStart() throws Exception {
        // Task sets 10 and 11 sit above manual tasks 12 and 13, and manual task 14 sits directly
        // under 10 with a future start. Task 13 waits on 12.
        run("{'manualtask':true}", "{}", pre(13, 12),
                task(10, 0, "taskset", "A", PAST, null), task(11, 10, "taskset", "A", PAST, null),
                task(12, 11, "manual", "A", PAST, null), task(13, 11, "manual", "A", PAST, null), task(14, 10, "manual", "A", FUTURE, null));
        // Task 12 has no predecessor, so it starts, and its true start is its own planned start.
        assertEquals("B", task(12).getString("taskstatus"));
        assertEquals(date(PAST), task(12).getDate("truestarttime"));
        // Both task sets above 12 start with it.
        assertEquals("B", task(11).getString("taskstatus"));
        assertEquals("B", task(10).getString("taskstatus"));
        // Task 13 stays put, because 12 has only started and not ended; 14 stays put because its
        // start is not yet due.
        assertEquals("A", task(13).getString("taskstatus"));
        assertEquals("A", task(14).getString("taskstatus"));
    }

    @Test
    public void nothingStartsWithTheSwitchOff() throws Exception {
        run("{'manualtask':false}", "{}", "", manual(12, "A", PAST));
        assertEquals("A", task(12).getString("taskstatus"));
    }

    @Test
    public void predecessorsCountTransitivelyAndTheLatestEndIsTheStart() throws Exception {
        // Task 23 waits on 22, which has ended, but 22 waits on 21, which has not. Task 33 waits
        // on 31 and 32, which have both ended.
        run("{'manualtask':true}", "{}", pre(22, 21) + "," + pre(23, 22) + "," + pre(33, 31, 32),
                manual(21, "A", FUTURE), manual(22, "C", PAST), manual(23, "A", PAST),
                task(31, 0, "manual", "C", PAST, "2000-01-03 10:00:00"), task(32, 0, "manual", "C", PAST, "2000-01-02 10:00:00"),
                manual(33, "A", PAST));
        // Task 23 stays unstarted because the unfinished 21 counts through 22.
        assertEquals("A", task(23).getString("taskstatus"));
        assertNull(task(23).get("truestarttime"));
        assertEquals("B", task(33).getString("taskstatus"));
        // Task 33's true start is 31's end, the later of its predecessors' ends, rather than its
        // own planned start.
        assertEquals(date("2000-01-03 10:00:00"), task(33).getDate("truestarttime"));
    }

    @Test
    public void theDimensionComparesWithNowOrWithTheEndOfToday() throws Exception {
        // Today at 23:59:59 in local time: later than now, but not after the end of today.
        String tonight = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(new Date());
        // Without a dimension the start is compared with the end of today, so the task starts.
        run("{'manualtask':true}", "{}", "", manual(12, "A", tonight));
        assertEquals("B", task(12).getString("taskstatus"));
        // With dimension 'true' the start is compared with now, so the task stays unstarted; this
        // run replaces tasks.
        run("{'manualtask':true}", "{'dimension':'true'}", "", manual(12, "A", tonight));
        assertEquals("A", task(12).getString("taskstatus"));
    }
}
