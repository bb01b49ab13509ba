/*
 * When the manual-task app parameter is on, this scheduled job moves not-started manual tasks in
 * released checkout flows to doing. A task moves once its planned start has arrived and every
 * direct and indirect predecessor is done. It picks released or partly released month-end plans of
 * this or last month and loads each plan's released flows for the leaf orgs of its view. It builds
 * one predecessor map per plan, updates tasks and their enclosing task sets in memory, then saves
 * the flows, in batches of 999 when a plan has that many.
 */
package kd.fi.fcc.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 定时更新任务中"计划开始时间"小于等于当前日期的任务状态为"执行中"
 */
public class TaskDoingTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TaskDoingTask.class);

    /**
     * 手工任务应用参数
     */
    private static final String MANUAL_TASK = "manualtask";

    /**
     * The "dimension" value "true" compares planned starts with the current instant. Any other
     * value, or none, compares them with the end of today, so every task planned for today
     * qualifies.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("TaskDoingTask:调度作业参数：" + map);
        // true-按分钟,否则按每天
        Object obj = map.get("dimension");
        String dimension = null;
        if (obj != null) {
            dimension = obj.toString();
        }
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        AppParam param = new AppParam("44W6RTUA4SKG", orgId);
        // The parameter is read for the root org. A null or false value makes the whole run a
        // no-op.
        Boolean manualTask = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, MANUAL_TASK);
        if (manualTask != null && manualTask) {
            // 计划开始时间按分钟测试:nowTime,按日:currentDayDate
            Date nowTime = new Date();
            Date currentDayDate;
            if ("true".equals(dimension)) {
                currentDayDate = nowTime;
            } else {
                currentDayDate = getCurrentDayDate();
            }
            // 查询台账计划
            Set<String> planStatus = new HashSet<>();
            planStatus.add(CheckoutPlanStatusEnum.RELEASE.getType());
            planStatus.add(CheckoutPlanStatusEnum.PARTRELEASE.getType());
            QFilter planFilter = new QFilter("planstatus", "in", planStatus);
            planFilter.and("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            // For a run on the 15th, currentMonth is the 1st of this month at midnight and
            // lastMonth the 1st of the previous month, so plans of both months match.
            Date currentMonth = getCurrentMonth(currentDayDate);
            Date lastMonth = getLastMonth(currentMonth);
            planFilter.and("month", "in", new Date[]{currentMonth, lastMonth});
            List<Object> planIds = QueryServiceHelper.queryPrimaryKeys("fcc_checkout_plan", planFilter.toArray(), null, -1);
            if(planIds == null || planIds.size() == 0) {
                return;
            }
            logger.info("TaskDoingTask:涉及计划：" + planIds);
            // 查询台账计划视图、组织
            for(Object planId : planIds) {
                // The plan's view decides which leaf orgs count; flows of other orgs are not
                // loaded.
                long view = CheckOutViewUtil.getView((Long)planId);
                List<Long> allLeafOrgIds = CheckOutViewUtil.getAllLeaveOrgs(view);
                // 查询台账流程
                QFilter flowFilter = new QFilter("plan", "=", planId);
                flowFilter.and("org", "in", allLeafOrgIds);
                flowFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
                DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail","id,plan,taskentry.pid,taskentry.tasknumber,taskentry.taskstatus,taskentry.starttime,taskentry.endtime,taskentry.truestarttime,taskentry.trueendtime",new QFilter[]{flowFilter});
                if(flows == null || flows.length == 0) {
                    continue;
                }
                List<DynamicObject> list = new ArrayList<>(10);
                // Chooses the save strategy once per plan: batched transactions when there are 999
                // flows or more, otherwise one save of the whole array.
                boolean batchSave = flows.length >= 999;
                // 台账流程ids
                List<Long> flowIds = Arrays.stream(flows).map(flow -> flow.getLong("id")).collect(Collectors.toList());
                // 前置任务
                Map<Long, List<Long>> idToPreIds = getIdToPreIdsByFlow(flowIds);
                for(DynamicObject flow : flows) {
                    DynamicObjectCollection tasks = flow.getDynamicObjectCollection("taskentry");
                    if(tasks == null || tasks.size() == 0){
                        continue;
                    }
                    // 任务id与任务状态
                    Map<Long, String> idToStatus = new HashMap<>(10);
                    // 更新前置任务全部完成时，后续任务实际开始时间：前置任务中最晚的【实际结束时间】
                    Map<Long, Date> idToEndDate = new HashMap<>(10);
                    for(DynamicObject task : tasks) {
                        idToStatus.put(task.getLong("id"), task.getString("taskstatus"));
                        if(task.getDate("trueendtime") != null) {
                            idToEndDate.put(task.getLong("id"), task.getDate("trueendtime"));
                        }
                    }
                    // 需更新为执行中的任务集
                    Set<Long> taskSetIds = new HashSet<>(2);
                    Map<Long, DynamicObject> taskSetIdMap = new HashMap<>(2);
                    for(DynamicObject task : tasks) {
                        // 任务id
                        long id = task.getLong("id");
                        // 任务执行状态
                        String taskStatus = task.getString("taskstatus");
                        // 计划开始时间
                        Date startDate = task.getDate("starttime");
                        // 实际结束时间
                        Date trueEndDate = task.getDate("trueendtime");
                        // 基础资料任务(任务集)
                        DynamicObject taskDynamicObject = task.getDynamicObject("tasknumber");
                        // 记录任务集idMap
                        if(TaskTypeEnum.TASK_SET.getType().equals(taskDynamicObject.getString("tasktype"))){
                            // Every task set is recorded during this pass, and sets are only
                            // updated after it, so a parent set listed after its child is still
                            // found.
                            taskSetIdMap.put(id, task);
                        }
                        // 仅处理未开始的手工任务
                        if(taskDynamicObject.getString("tasktype").equals(TaskTypeEnum.MANUAL_TASKS.getType()) && TaskStatusEnum.NOT_START.getType().equals(taskStatus)) {
                            // A true result means some predecessor, direct or indirect, is not
                            // done, and the task stays not started.
                            boolean hasNotDone = checkPreTasksStatus(id, idToPreIds, idToStatus);
                            if(!hasNotDone) {
                                boolean setTaskStatusDoing = setTask(task, startDate, currentDayDate, trueEndDate, id, idToPreIds, idToEndDate);
                                if(setTaskStatusDoing) {
                                    // The started task's pid is used as the id of its enclosing
                                    // task set.
                                    taskSetIds.add(task.getLong("pid"));
                                }
                            }
                        }
                    }
                    // 处理任务集
                    for(Long taskSetId : taskSetIds) {
                        setTaskSetStatusDoing(taskSetId, taskSetIdMap);
                    }
                    if(batchSave){
                        // The check runs before adding, and doSave clears the list on success. For
                        // 2500 flows, batches of 999 are saved when the 1000th and 1999th flows
                        // arrive, and the last 502 are saved after the loop. Flows skipped for
                        // having no tasks are never added.
                        if(list.size() >= 999) {
                            // 暂存台账任务，999条执行一次保存，避免事务超时
                            doSave(list);
                        }
                        list.add(flow);
                    }
                }
                if(list.size() > 0) {
                    doSave(list);
                }
                if(!batchSave) {
                    // Under 999 flows every loaded flow is saved in one call, in the job's own
                    // transaction.
                    SaveServiceHelper.save(flows);
                }
            }
        }
    }

    /**
     * 更新任务集任务：如果任务集任务为未开始状态，设置为"执行中"，然后递归更新父级任务集任务为"执行中"
     */
    private static void setTaskSetStatusDoing(Long taskSetId, Map<Long, DynamicObject> taskSetIdMap) {
        // Walks up through pid links: each set still not started becomes doing, and the walk goes
        // on from sets already doing too. It stops when a pid is not a recorded task set, such as
        // a top-level set's parent.
        DynamicObject taskSet = taskSetIdMap.get(taskSetId);
        if(taskSet != null) {
            if (TaskStatusEnum.NOT_START.getType().equals(taskSet.getString("taskstatus"))) {
                taskSet.set("taskstatus", TaskStatusEnum.DOING.getType());
            }
            long pId = taskSet.getLong("pid");
            setTaskSetStatusDoing(pId, taskSetIdMap);
        }
    }



    /**
     * 更新任务状态为"执行中"、任务实际开始时间：如果一个任务计划开始时间不晚于当前时间，任务状态更新为"执行中"
     * 如果前置任务都完成，任务的实际开始时间：前置任务的实际结束时间。
     * 如果实际结束时间不为Null，直接返回
     * @return 任务是否更新为执行中
     */
    public boolean setTask(DynamicObject task, Date startDate, Date currentDayDate, Date trueEndDate, long id, Map<Long, List<Long>> idToPreIds, Map<Long, Date> idToEndDate) {
        boolean setTaskStatusDoing = false;
        // "Not after" admits a planned start equal to the comparison time as well as an earlier
        // one.
        if (!startDate.after(currentDayDate)) {
            // 已到计划开始时间，任务状态更新为"执行中"
            task.set("taskstatus", TaskStatusEnum.DOING.getType());
            setTaskStatusDoing = true;
            // 如果没有实际结束时间，更新任务实际开始时间：任务的前置任务的实际结束时间
            if(trueEndDate != null) {
                return setTaskStatusDoing;
            }
            // 前置任务的实际结束时间
            Date lastEndDate = getLastEndTime(id, idToPreIds, idToEndDate);
            if (lastEndDate == null) {
                // 没有前置任务，任务实际开始时间改为计划开始时间
                task.set("truestarttime", startDate);
            } else {
                task.set("truestarttime", lastEndDate);
            }
        }
        return setTaskStatusDoing;
    }

    /**
     * 计算前置任务的最大实际结束时间：如果没有前置任务，返回为Null，否则返回前置任务中最晚的实际结束时间。
     */
    private Date getLastEndTime(long id, Map<Long, List<Long>> idToPreIds, Map<Long, Date> idToEndDate) {
        List<Long> preIds = idToPreIds.get(id);
        if(preIds == null || preIds.size() == 0) {
            // 不存在前置任务
            return null;
        }
        // Starting from the epoch means any recorded end time replaces it. Predecessors without an
        // end time are skipped.
        Date lastEndTime = new Date(0);
        for(Long preId : preIds) {
            Date endTime = idToEndDate.get(preId);
            if(endTime == null) {
                continue;
            }
            if(lastEndTime.before(endTime)) {
                lastEndTime = endTime;
            }
        }
        return lastEndTime;
    }

    /**
     * 递归判断是否存在"未完成"的前置任务：如果不存在前置任务，返回false
     */
    private boolean checkPreTasksStatus(Long id, Map<Long, List<Long>> idToPreIds, Map<Long, String> idToStatus) {
        // Checks predecessors transitively. A done predecessor whose own predecessor is not done
        // still blocks, because the recursion returns true. A task with no predecessor record is
        // treated as unblocked.
        List<Long> preIds = idToPreIds.get(id);
        if(preIds == null || preIds.size() == 0) {
            return false;
        }
        for(Long preId : preIds) {
            if(!TaskStatusEnum.DONE.getType().equals(idToStatus.get(preId))) {
                // 存在未完成的前置任务
                return true;
            }
            if(checkPreTasksStatus(preId, idToPreIds, idToStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads pre-task records for all flows of a plan in one query and maps each record's taskrowid
     * to its list of othertaskid values. If two records share a taskrowid, the later one replaces
     * the earlier list.
     */
    private Map<Long, List<Long>> getIdToPreIdsByFlow(List<Long> flowIds) {
        QFilter preTaskFl = new QFilter("flowid", "in", flowIds);
        DynamicObject[] preTaskByFlows = BusinessDataServiceHelper.load("fcc_checkout_pretasks",
                "flowid,taskrowid,entryentity.othertaskid", preTaskFl.toArray());
        // task ids,other task ids
        Map<Long, List<Long>> idToPreIds = new HashMap<>();
        if (preTaskByFlows.length > 0) {
            Map<Long, List<DynamicObject>> groupByFlowId = Arrays.stream(preTaskByFlows).collect(Collectors.groupingBy(preTaskByFlow -> preTaskByFlow.getLong("flowid")));
            for (Map.Entry<Long, List<DynamicObject>>  listEntry: groupByFlowId.entrySet()) {
                List<DynamicObject> listEntryValue = listEntry.getValue();
                if (listEntryValue != null && listEntryValue.size() != 0) {
                    for (DynamicObject dynamicObject : listEntryValue) {
                        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
                        List<Long> otherTaskIds = collection.stream().map(entry -> entry.getLong("othertaskid")).collect(Collectors.toList());
                        idToPreIds.put(dynamicObject.getLong("taskrowid"), otherTaskIds);
                    }
                }
            }
        }
        return idToPreIds;
    }

    /**
     * 台账任务批量更新
     */
    private void doSave(List<DynamicObject> list) {
        // requiresNew commits each batch apart from the job's transaction. Earlier batches stay
        // saved even if a later one fails and its exception is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                h.commit();
                // Clears only after commit, so a failed batch is still in the list when the
                // exception leaves.
                list.clear();
            } catch (Exception e) {
                logger.info("TaskDoingTask：手工任务定时更新任务执行状态保存失败。");
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取当前月份1号
     */
    private Date getCurrentMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 日期置为1号
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Called only with a 1st-of-month midnight date, so it returns the 1st of the previous month
     * at midnight.
     */
    private Date getLastMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 上个月同一天
        cal.add(Calendar.MONTH, -1);
        return cal.getTime();
    }

    private Date getCurrentDayDate() {
        // Today's date in the default time zone at 23:59:59.000, the latest moment the day-based
        // mode accepts.
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
