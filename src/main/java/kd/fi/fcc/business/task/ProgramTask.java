/*
 * Runs a scheduled batch of checkout task entries and reports one combined result. execute reads
 * the entry maps from params, has sortTaskEntry reorder them by their prerequisite-task records,
 * and passes each one to doExecuteBusiness. doExecuteBusiness skips an entry whose prerequisite
 * rows are not all DONE. Otherwise it runs the task's integration services in the order from
 * sortServices, writes the entry status through CheckOutTaskHelper, and stores one log record
 * through writeTaskLog. execute sorts the per-entry outcomes into row-number lists and sends them
 * once through feedbackResult, even if the loop was cut short by an exception.
 */
package kd.fi.fcc.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.business.dto.FccServiceContext;
import kd.fi.fcc.business.dto.FccServiceResult;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.business.helper.FccExecuteServiceHelper;
import kd.fi.fcc.common.enums.AsynchronousStatusEnum;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.FccStringUtils;
import kd.fi.fcc.common.utils.HasCycleUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 程序执行任务调度
 */
public class ProgramTask extends AbstractTask {

    /**
     * 日志记录
     */
    private static final Log log = LogFactory.getLog(ProgramTask.class);

    /**
     * 前置任务表
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    /**
     * Entry point called by the scheduler. Entries run one after another on the calling thread.
     * Progress is reported before each entry, and the custom result data is reported once at the
     * end.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        log.info("ProgramTask.execute...开始执行。");
        // 开始执行程序任务
        feedbackProgress(0, ResManager.loadKDString("开始执行程序任务", "ProgramTask_3", "fi-fcc-business"), null);
        //结果集
        int totalCount = 0;
        // Incremented at the top of every iteration, before the entry runs, so it counts entries
        // reached rather than entries that passed; feedbackResult derives failureCount from it.
        int successCount = 0;
        // These lists hold the rowNum values of entries, grouped by the returnResult string from
        // doExecuteBusiness; an entry that returned null appears in none of them.
        List<Integer> successRows = new ArrayList<>();
        List<Integer> failedRows = new ArrayList<>();
        List<Integer> warnRows = new ArrayList<>();
        List<Integer> notStartRows = new ArrayList<>();
        List<Integer> doingRows = new ArrayList<>();
        // Keyed by rowNum, each value is the map doExecuteBusiness returned: startTime, endTime,
        // returnResult and, when a status-sync service ran, syncTaskStatus.
        Map<Integer, Map<String, Object>> dateMap = new HashMap<>(16);
        // Stays empty unless a KDBizException escapes the loop; any other exception is only
        // logged.
        String errorMessage = "";
        try {
            // Each map is expected to carry entryId, rowNum, taskId, checkoutflowid and the
            // organisation, period and book fields read in doExecuteBusiness; the casts are
            // unchecked.
            List<Map> taskentryList = (List<Map>) params.get("dynamicObjects");
            //根据前置任务顺序，排序集合
            List<Map> sortedTaskEntryList = sortTaskEntry(taskentryList);
            logInfo("taskentry:" + JSONUtils.toString(sortedTaskEntryList));
            // Taken after sorting; sortTaskEntry returns one map per distinct entryId, so this is
            // the batch size used for progress and failureCount.
            totalCount = sortedTaskEntryList.size();
            if (CollectionUtils.isNotEmpty(sortedTaskEntryList)) {
                for (int i = 0; i < totalCount; i++) {
                    successCount++;
                    long nextTime = i + 1;
                    String desc =
                        String.format(ResManager.loadKDString("开始进行第%1$s / %2$s次同步", "ProgramTask_4", "fi-fcc-business"), nextTime, totalCount);
                    // Integer percentage computed before the entry runs, e.g. i=2 of 5 gives 200/5
                    // = 40; the last entry reports 80, never 100.
                    int progress = 100 * i / totalCount;
                    feedbackProgress(progress, desc, null);
                    // 停止调度器
                    if (isStop()) {
                        stop();
                    }
                    Map map = sortedTaskEntryList.get(i);
                    // A null result means a prerequisite was not DONE: nothing was written for the
                    // entry and it is left out of dateMap and all row lists.
                    Map<String, Object> businessMap = doExecuteBusiness(map);
                    if (null != businessMap) {
                        String result = (String)businessMap.getOrDefault("returnResult", "success");
                        // rowNum must be an Integer in the map, because the cast fails for any
                        // other type.
                        int rowNum = (int) map.get("rowNum");
                        dateMap.put(rowNum, businessMap);
                        if (result.equals("success")) {
                            successRows.add(rowNum);
                        } else if (result.equals("failed")) {
                            failedRows.add(rowNum);
                        } else if ("warn".equals(result)) {
                            warnRows.add(rowNum);
                        } else if ("notStart".equals(result)) {
                            notStartRows.add(rowNum);
                        } else if ("doing".equals(result)) {
                            doingRows.add(rowNum);
                        }
                    }
                }
            }
        } catch (KDBizException kdBizException) {
            // A business exception ends the whole loop, so later entries are not run; its message
            // becomes the errorMessage sent back to the caller.
            logError("ProgramTask execute occur kdBizException, error info:" + ExceptionUtils.getFullStackTrace(kdBizException));
            errorMessage =  kdBizException.getMessage();
        } catch (Exception e) {
            // Any other exception also ends the loop, but errorMessage stays empty and only the
            // log keeps the stack trace.
            logError("ProgramTask execute occur exception, error info:" + ExceptionUtils.getFullStackTrace(e));
        }
        // Runs after both normal completion and caught exceptions, so the caller always receives
        // the lists gathered so far.
        feedbackResult(totalCount, successCount, successRows, failedRows, warnRows, notStartRows, doingRows, errorMessage, dateMap);
    }

    /**
     * Packs the counters and lists into the map sent as custom data. failureCount is totalCount
     * minus successCount; for example, if an exception escapes on the third of five entries,
     * successCount is 3 and failureCount is 2.
     */
    private void feedbackResult(int totalCount, int successCount, List<Integer> successRows, List<Integer> failedRows, List<Integer> warnRows, List<Integer> notStartRows, List<Integer> doingRows, String errorMessage, Map<Integer, Map<String, Object>> dateMap) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("successCount", successCount);
        result.put("failureCount", totalCount - successCount);
        result.put("successRows", successRows);
        result.put("failedRows", failedRows);
        result.put("warnRows", warnRows);
        result.put("notStartRows", notStartRows);
        result.put("doingRows", doingRows);
        result.put("errorMessage", errorMessage);
        result.put("dateMap", dateMap);
        // Hands the map to the scheduler through the AbstractTask feedback channel.
        feedbackCustomdata(result);
    }

    private void logInfo(String infoLog) {
        // The level check only skips the log call; callers have already built the message string.
        if (log.isInfoEnabled()) {
            log.info(infoLog);
        }
    }

    /**
     * 统一记录异常日志
     * @param errorLog
     */
    private void logError(String errorLog) {
        if (log.isErrorEnabled()) {
            log.error(errorLog);
        }
    }

    /**
     * 执行任务
     * @param taskentry
     * @return 开始时间, 结束时间
     */
    private Map<String, Object> doExecuteBusiness(Map taskentry) {
        // Collects what execute stores in dateMap. returnResult is always put before this method
        // returns a non-null value.
        Map<String, Object> returnMap = new HashMap<>(16);
        // Becomes true as soon as any service of the task is marked asynchronous and stays true;
        // in that case a fully passing entry is not set to DONE here.
        boolean isAsynchronous = false;
        String returnResult = "success";
        Long entryId = (Long) taskentry.get("entryId");
        // Start date of the log record, taken before the prerequisite check, so the log duration
        // covers the whole call.
        Date currentDate = new Date(System.currentTimeMillis());
        // Grows by one map per service actually invoked, in invocation order, and is handed to
        // every writeTaskLog call.
        List<Map<String,Object>> logsList = new ArrayList<>(2);
        try {
            Date startTime = new Date();
            Long taskId = (Long) taskentry.get("taskId");
            String eorg = (String) taskentry.get("eorg");
            // Read through toString so any numeric type in the map is accepted; if the key is
            // missing, the exception lands in the outer catch and the entry is marked failed.
            Long eBizOrgId = Long.valueOf(taskentry.get("ebizorgid").toString());
            String ebizorg = (String) taskentry.get("ebizorg");
            String group = (String)taskentry.get("group");
            // The KDIERP group takes its app id from kdbizid and every other group from bizid; the
            // value is lowercased for each service call.
            String bizid = StringUtils.equals("KDIERP",group) ? (String) taskentry.get("kdbizid") : (String) taskentry.get("bizid");
            String bizbooktype = (String) taskentry.get("bizbooktype");
            String startDate = (String) taskentry.get("startdate");
            String endDate = (String) taskentry.get("enddate");
            String periodName = (String) taskentry.get("periodname");
            Long checkFlowId = (Long) taskentry.get("checkoutflowid");
            String type = (String) taskentry.get("type");
            String bizBookTypeNumber = (String) taskentry.get("bizbooktypenumber");

            // 判断是否存在依赖,且依赖没有执行完
            QFilter qFilter1 = new QFilter("taskrowid", "=", entryId);
            QFilter qFilter2 = new QFilter("flowid", "=", checkFlowId);
            // No record means no prerequisites, so the entry runs at once.
            DynamicObject preTask = BusinessDataServiceHelper.loadSingle(FCC_CHECKOUT_PRETASKS,
                    "taskrowid, entryentity, entryentity.othertaskid", new QFilter[]{qFilter1, qFilter2});

            boolean existsPreTaskNotDone = false;
            if (null != preTask) {
                DynamicObjectCollection preTaskCollection = preTask.getDynamicObjectCollection("entryentity");
                if (null != preTaskCollection && preTaskCollection.size() > 0) {
                    // Each entryentity row names one prerequisite entry through othertaskid.
                    List<Long> preIdList = new ArrayList<>(1);
                    for (DynamicObject task : preTaskCollection) {
                        Long preId = task.getLong("othertaskid");
                        preIdList.add(preId);
                    }
                    // Builds a SQL IN list. For ids 11 and 12 it appends "(11,12," and
                    // deleteCharAt removes the last comma to give "(11,12)". The size check above
                    // ensures there is at least one id.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("(");
                    for (Long id : preIdList) {
                        stringBuilder.append(id).append(",");
                    }
                    stringBuilder.deleteCharAt(stringBuilder.length()-1).append(")");
                    String sqlInStr = stringBuilder.toString();
                    // The ids come from getLong, so only numbers are concatenated; the query reads
                    // the current status of each prerequisite entry on the fi route.
                    String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid in " + sqlInStr;
                    // The DataSet is closed by try-with-resources even when the scan breaks early.
                    try (DataSet status = DB.queryDataSet("ProgramTask.doExecuteBusiness", DBRoute.of("fi"), sql)) {
                        for (Row data : status) {
                            String ftaskstatus = (String) data.get("ftaskstatus");
                            // The first status other than DONE stops the scan; an id with no row
                            // in the table is never counted as unfinished.
                            if (!StringUtils.equals(TaskStatusEnum.DONE.getType(), ftaskstatus)) {
                                existsPreTaskNotDone = true;
                                break;
                            }
                        }
                    }
                }
            }
            // The entry is left untouched, with no status and no log, so a later run can pick it
            // up once its prerequisites are DONE.
            if (existsPreTaskNotDone) {
                // 依赖的前置任务没有执行完,等待下一次执行
                return null;
            }
            // 任务实际开始时间
            Object trueStartTime = taskentry.get("truestarttime");
            // The start time is written only when the entry has no recorded actual start yet, so a
            // rerun keeps the first start time and only switches the status to DOING.
            if (null == trueStartTime) {
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DOING.getType(), startTime, null
                        , null);
            } else {
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DOING.getType(), null, null
                        , null);
            }
            // Loads the task definition with every service field used below; the cached load means
            // a recently changed service configuration may be read as cached.
            QFilter qFilter = new QFilter("id", "=", taskId);
            DynamicObject checkoutTask = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_task",
                    "id,entryentity,entryentity.service,entryentity.preservice,entryentity.service.serviceinterface,"
                            + "entryentity.service.servicemethod,entryentity.service.paramentry,"
                            + "entryentity.service.paramentry.datatype,entryentity.service.paramentry.paramnumber,"
                            + "entryentity.service.paramentry.bizapp,entryentity.service.paramentry.bizcloud,"
                            + "entryentity.service.enable,entryentity.service.paramentry.datatype,"
                            + "entryentity.service.paramentry.paramnumber,entryentity.currenttenant,"
                            + "entryentity.service.number,entryentity.service.servicetype,"
                            + "entryentity.service.srcsys,entryentity.service.isasynchronous,"
                            + "entryentity.service.isvid",
                    new QFilter[]{qFilter});
            // Each entryentity row holds one service, its prerequisite services and the
            // currenttenant flag.
            DynamicObjectCollection entryentity = checkoutTask.getDynamicObjectCollection("entryentity");
            // 排序集合-基于前置服务集
            List<DynamicObject> sortedServices = sortServices(entryentity);
            // Gets one element per service that returned WARN; if it is non-empty after the loop,
            // the entry ends as WARN instead of DONE.
            List<String> warnList = new ArrayList<>(1);
            // 同步业务数据状态结果值
            String syncTaskStatus = null;
            FccServiceResult result = null;
            // 实际执行开始、结束时间
            Date actualStartTime = null;
            Date actualEndTime = null;
            // 实际执行人
            Long actualExecutor = null;
            for (DynamicObject row : sortedServices) {
                DynamicObject service = row.getDynamicObject("service");
                // Read from the row path rather than from the service object; "0" marks a disabled
                // service, which yields an ERROR result without being called.
                String enable = row.getString("service.enable");
                Long serviceId = service.getLong("id");
                String serviceinterface = service.getString("serviceinterface");
                String servicemethod = service.getString("servicemethod");
                String appId = service.getString("bizapp.number");
                String cloudId = service.getString("bizcloud.number");
                String number = service.getString("number");
                String serviceType = service.getString("servicetype");
                String srcSys = service.getString("srcsys.number");
                boolean asynchronous = service.getBoolean("isasynchronous");
                String isvId = service.getString("isvid");
                boolean currentTenant = row.getBoolean("currenttenant");
                if (asynchronous) {
                    isAsynchronous = true;
                }
                // The business data is the same for every service of this entry; only the context
                // differs per call.
                FccServiceBizData fccServiceBizData = new FccServiceBizData();
                fccServiceBizData.setBizOrg(ebizorg);
                fccServiceBizData.setAppId(bizid.toLowerCase());
                fccServiceBizData.setEndDate(endDate);
                fccServiceBizData.setStartDate(startDate);
                fccServiceBizData.setFinOrg(eorg);
                fccServiceBizData.setType(type);
                fccServiceBizData.setBizBookType(bizBookTypeNumber);
                fccServiceBizData.setPeriodName(periodName);
                fccServiceBizData.setSubAppId(bizbooktype);
                FccServiceContext fccServiceContext = new FccServiceContext();
                // A fresh nonce for each call; writeTaskLog stores it as the traceid of that
                // service's log line.
                String UUIDStr = UUID.randomUUID().toString();
                fccServiceContext.setNonce(UUIDStr);
                fccServiceContext.setServicesId(service.getLong("id"));
                fccServiceContext.setPlanExecuteTaskId(taskId);
                // Holds the context and biz data plus one entry per configured parameter; a
                // parameter numbered fccServiceContext or bizData would replace those entries.
                Map<String, Object> paramMaps = new HashMap<>();
                paramMaps.put("fccServiceContext", fccServiceContext);
                paramMaps.put("bizData", fccServiceBizData);
                DynamicObjectCollection paramentry = service.getDynamicObjectCollection("paramentry");
                for (DynamicObject subRow : paramentry) {
                    String datatype = subRow.getString("datatype");
                    String paramnumber = subRow.getString("paramnumber");
                    String paramdefault = subRow.getString("paramdefault");
                    Object paramdefaultObj;
                    // Converts the configured default text to the declared type. A switch on a
                    // null datatype, or an int, long or datetime default that does not parse,
                    // throws into the outer catch, which marks the whole entry failed.
                    switch (datatype) {
                        case "string":
                            paramdefaultObj = paramdefault;
                            break;
                        case "int":
                            paramdefaultObj = Integer.valueOf(paramdefault);
                            break;
                        case "long":
                            paramdefaultObj = Long.valueOf(paramdefault);
                            break;
                        case "datetime":
                            // Dates are parsed with the pattern yyyy-MM-dd, e.g. "2000-01-31"
                            // becomes midnight of that day in the JVM default time zone.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            paramdefaultObj = format.parse(paramdefault);
                            break;
                        case "stringArr":
                            // "a,b" becomes the List [a, b]; a blank default becomes an empty
                            // String array, not a list.
                            if (StringUtils.isNotBlank(paramdefault)) {
                                String[] strArr = paramdefault.split(",");
                                paramdefaultObj = Arrays.stream(strArr)
                                        .collect(Collectors.toList());
                            } else {
                                paramdefaultObj = new String[0];
                            }
                            break;
                        default:
                            paramdefaultObj = paramdefault;
                    }
                    paramMaps.put(paramnumber, paramdefaultObj);
                }

                Date serviceStartDate = new Date(System.currentTimeMillis());
                // A new result for each service, so a caught exception below fills this object
                // rather than a result left over from the previous service.
                result = new FccServiceResult();
                if (enable.equals("0")) {
                    // The localized service name is put into the disabled-service message shown to
                    // the user.
                    String localeValue = ((OrmLocaleValue)row.get("service.name")).getLocaleValue();
                    String taskMessage = String.format(ResManager.loadKDString("集成服务“%1$s”已禁用，请联系管理员检查程序集成服务配置。",
                        "ProgramTask_2", "fi-fcc-business"), localeValue);
                    result.setMessage(taskMessage);
                    result.setStatus(FccExecuteStatusEnum.ERROR.getType());
                } else {
                    try {
                        // Cloud and app numbers are lowercased before dispatch; the call returns
                        // the status, message and optional timing and executor that drive the
                        // branches below.
                        result = FccExecuteServiceHelper.executeServiceItem(cloudId.toLowerCase(), appId.toLowerCase()
                                , serviceinterface, servicemethod, srcSys, serviceType, number, eBizOrgId, isvId, paramMaps,
                                currentTenant);
                        log.info("executeItemResult:"+result.toString());
                    } catch (KDBizException kdBizException) {
                        // A business exception keeps only its message, while other exceptions
                        // store the full stack trace; writeTaskLog later shortens messages longer
                        // than 255 characters.
                        result.setMessage(kdBizException.getMessage());
                        result.setStatus(FccExecuteStatusEnum.ERROR.getType());
                        logError("executeItemResult: exist Exception" + kdBizException.getMessage());
                    }catch (Exception e) {
                        result.setMessage(ExceptionUtils.getFullStackTrace(e));
                        result.setStatus(FccExecuteStatusEnum.ERROR.getType());
                        logError("executeItemResult: exist Exception" + ExceptionUtils.getFullStackTrace(e));
                    }
                }

                Date serviceEndDate = new Date(System.currentTimeMillis());
                // Added before the status is inspected, so a failing or stopping service also
                // appears in the log.
                Map<String,Object> logsMap = new HashMap<>();
                logsMap.put("serviceId",serviceId);
                logsMap.put("startDate", serviceStartDate);
                logsMap.put("asynchronous",asynchronous);
                logsMap.put("endDate", serviceEndDate);
                logsMap.put("result", result);
                logsMap.put("UUID",UUIDStr);
                logsList.add(logsMap);
                // 若存在前置服务不成功的情况下，本次任务的更新状态可能是失败
                actualStartTime = result.getExecuteStartTime() != null ? result.getExecuteStartTime() : startTime;
                actualEndTime = result.getExecuteEndTime() != null ? result.getExecuteEndTime() : new Date();
                actualExecutor = result.getExecutor() != null ? result.getExecutor() : RequestContext.get().getCurrUserId();
                // Any status other than PASS records the times. WARN moves on to the next service;
                // NOT_START, DOING and every other status stop the remaining services, write the
                // entry status and log, and return at once.
                if (!result.getStatus().equals(FccExecuteStatusEnum.PASS.getType())) {
                    returnMap.put("startTime", actualStartTime);
                    returnMap.put("endTime", actualEndTime);
                    if (result.getStatus().equals(FccExecuteStatusEnum.WARN.getType())) {
                        // 更新状态为警告状态
                        returnResult = "warn";
                        returnMap.put("returnResult", returnResult);
                        warnList.add(result.getStatus());
                        // Skips the status-sync check below, so a sync service that warns never
                        // sets syncTaskStatus.
                        continue;
                    } else if (FccExecuteStatusEnum.NOT_START.getType().equals(result.getStatus())) {
                        // 更新状态为未开始
                        CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.NOT_START.getType(), actualStartTime,
                                actualEndTime, actualExecutor);
                        returnResult = "notStart";
                        returnMap.put("returnResult", returnResult);
                        // 写入执行日志
                        writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
                        return returnMap;
                    } else if (FccExecuteStatusEnum.DOING.getType().equals(result.getStatus())) {
                        // 更新状态为执行中
                        CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DOING.getType(), actualStartTime,
                                actualEndTime, actualExecutor);
                        returnResult = "doing";
                        returnMap.put("returnResult", returnResult);
                        // 写入执行日志
                        writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
                        return returnMap;
                    } else {
                        // Covers ERROR, including disabled services and caught exceptions, and any
                        // status value not matched above.
                        CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.FAILED.getType(), actualStartTime,
                                actualEndTime, actualExecutor);
                        returnResult = "failed";
                        returnMap.put("returnResult", returnResult);
                        writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
                        return returnMap;
                    }
                }
                // 当前服务标记为业务数据状态同步集成服务
                if ("FccTaskStatusSyncService".equals(serviceinterface) && "syncTaskStatus".equals(servicemethod)) {
                	syncTaskStatus = result.getSyncTaskStatus();
                    // 设置同步业务数据状态
                    returnMap.put("syncTaskStatus", syncTaskStatus);
                }
            }
            // A warning takes precedence over DONE and the sync status, and it is written even
            // when services were asynchronous.
            if (warnList.size() > 0) {
                writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
                // 更新状态为警告状态
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.WARN.getType(), actualStartTime, actualEndTime,
                        actualExecutor);
                return returnMap;
            }
            // All services passed, or the task had none; the log record is written before the
            // status.
            writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
            returnMap.put("startTime", actualStartTime);
            returnMap.put("endTime", actualEndTime);
            // For asynchronous services, the final status is not set here; writeTaskLog marks
            // their log lines as SEND instead.
            if (!isAsynchronous) {
                // 未开启异步时才在此更新状态
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, null != syncTaskStatus ? syncTaskStatus : TaskStatusEnum.DONE.getType(), actualStartTime, actualEndTime,
                        actualExecutor);
            }
        } catch (Exception e) {
            // Any uncaught exception, from the prerequisite query, parameter parsing or a status
            // write, marks the entry FAILED with no times; this endTime is only reported to
            // execute.
            Date endTime = new Date();
            returnMap.put("endTime", endTime);
            CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.FAILED.getType(), null, null, null);
            returnResult = "failed";
            returnMap.put("returnResult", returnResult);
            // The task log keeps only the first 255 characters of the stack trace as its message.
            writeTaskLog(taskentry, logsList, returnResult, currentDate, ExceptionUtils.getFullStackTrace(e).substring(0,255));
            logError("ProgramTask execute occur exception, error info:" + ExceptionUtils.getFullStackTrace(e));
            return returnMap;
        }
        // Only the all-passed path reaches here; returnResult is still "success".
        returnMap.put("returnResult", returnResult);
        return returnMap;
    }

    /**
     * 写入执行日志
     * @param taskentry
     * @param logsList
     */
    private void writeTaskLog(Map taskentry,List<Map<String,Object>> logsList,String result, Date currentDate, String exceptionStr) {
        // Builds and saves one fcc_execute_task_log record per call, with the entry-level status
        // and one child row per invoked service.
        List<Long> serviceIdList = new ArrayList<>(2);
        DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject("fcc_execute_task_log");
        Long entryId = (Long) taskentry.get("entryId");
        taskLog.set("checkflowdetail",entryId);
        Long checkFlowId = (Long) taskentry.get("checkoutflowid");
        // The flow detail is loaded only to copy its plan id into the log.
        DynamicObject checkFlow = BusinessDataServiceHelper.loadSingle("fcc_checkout_flow_detail",
                "plan.id,org.id",new QFilter[]{new QFilter("id","=",checkFlowId)});
        Long checkPlanId = checkFlow.getLong("plan.id");
        taskLog.set("checkoutplan",checkPlanId);
        // Read through toString like ebizorgid, so any numeric type in the map is accepted.
        Long eOrgId = Long.valueOf(taskentry.get("eorgid").toString());
        taskLog.set("eorg",eOrgId);
        Long checkTaskId = (Long) taskentry.get("taskId");
        taskLog.set("checkouttask",checkTaskId);
        Long eBizOrgId = Long.valueOf(taskentry.get("ebizorgid").toString());
        taskLog.set("ebizorg",eBizOrgId);
        String type = (String) taskentry.get("type");
        taskLog.set("type",type);
        String bizBookType = (String) taskentry.get("bizbooktype");
        // The book type arrives as a string id and is stored as a Long when present.
        if (null != bizBookType) {
            taskLog.set("bizbooktype", Long.valueOf(bizBookType));
        }
        // Only WARN and failed services write to this; if several do, the last one's
        // "name：message" wins.
        String taskMessage = "";
        // "warn" and "failed" set no status here, so the blank check after the loop records them
        // as ERROR with the collected message.
        if (result.equals("success")) {
            taskLog.set("taskstatus", FccExecuteStatusEnum.PASS.getType());
            taskLog.set("taskmessage", taskMessage);
        } else if (result.equals("doing")) {
            taskLog.set("taskstatus", FccExecuteStatusEnum.DOING.getType());
            taskLog.set("taskmessage", taskMessage);
        } else if (result.equals("notStart")) {
            taskLog.set("taskstatus", FccExecuteStatusEnum.NOT_START.getType());
            taskLog.set("taskmessage", taskMessage);
        }
        // currentDate is the moment doExecuteBusiness began, so the log spans prerequisite checks
        // and all service calls.
        taskLog.set("startdate",currentDate);
        Date endDate = new Date(System.currentTimeMillis());
        taskLog.set("enddate",endDate);

        DynamicObjectCollection logEntity = taskLog.getDynamicObjectCollection("entryentity");
        if (null != logsList && logsList.size() > 0) {
            for (Map<String, Object> logMap : logsList) {
                serviceIdList.add((Long)logMap.get("serviceId"));
            }
            // Service names are loaded in one query so that warning and failure messages can be
            // prefixed with them; ids with no match get no prefix.
            Map<Long, String> idName = new HashMap<>(serviceIdList.size());
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fcc_checkout_integration", "id,name"
                    , new QFilter[]{ new QFilter("id", "in", serviceIdList)}, null)) {
                for (Row row : ds) {
                    idName.put(row.getLong("id"), row.getString("name"));
                }
            }

            for (Map<String,Object> logMap : logsList) {
                // One child row per invoked service, in the same order the services ran.
                DynamicObject newLog = logEntity.addNew();
                Object serviceId = logMap.get("serviceId");
                newLog.set("service",logMap.get("serviceId"));
                FccServiceResult serviceResult = (FccServiceResult)logMap.get("result");
                // The display column is cut to 255 characters while the _tag column keeps the full
                // value; ids and customparam are reduced by FccStringUtils in the same way.
                newLog.set("formid", FccStringUtils.getSubString(serviceResult.getFormId(), 255));
                newLog.set("formid_tag", serviceResult.getFormId());
                newLog.set("ids", FccStringUtils.getIdsTag(serviceResult.getIds()));
                newLog.set("ids_tag", serviceResult.getIds());
                newLog.set("customparam", FccStringUtils.getQFilterTag(serviceResult.getCustomParam()));
                newLog.set("customparam_tag",serviceResult.getCustomParam());
                newLog.set("tenantid",serviceResult.getTenantId());
                newLog.set("accountid",serviceResult.getAccountId());
                newLog.set("toomanyids",serviceResult.isTooManyIds());

                String status = serviceResult.getStatus();
                String message = serviceResult.getMessage() != null ? serviceResult.getMessage() : "";
                // Maps the service's execution status onto the task-status values used for
                // servicestatus; unknown statuses become FAILED.
                if (StringUtils.equals(status,FccExecuteStatusEnum.PASS.getType())) {
                    newLog.set("servicestatus", TaskStatusEnum.DONE.getType());
                    newLog.set("servicemessage", ResManager.loadKDString("任务执行完成", "ProgramTask_6", "fi-fcc-business"));
                } else if (StringUtils.equals(status,FccExecuteStatusEnum.WARN.getType())){
                    newLog.set("servicestatus",TaskStatusEnum.WARN.getType());
                    // serviceId is the Long taken from the log map, so it matches the Long keys of
                    // idName.
                    String serviceName = idName.get(serviceId) != null ? idName.get(serviceId) + "：" : "";
                    taskMessage = serviceName + message;
                } else if (StringUtils.equals(status,FccExecuteStatusEnum.NOT_START.getType())){
                    newLog.set("servicestatus",TaskStatusEnum.NOT_START.getType());
                } else if (StringUtils.equals(status, FccExecuteStatusEnum.DOING.getType())) {
                    newLog.set("servicestatus",TaskStatusEnum.DOING.getType());
                } else {
                    newLog.set("servicestatus", TaskStatusEnum.FAILED.getType());
                    String serviceName = idName.get(serviceId) != null ? idName.get(serviceId) + "：" : "";
                    taskMessage = serviceName + message;
                }

                // Only asynchronous services are marked SEND; the flag was recorded per service in
                // doExecuteBusiness.
                Boolean asynchronous = (Boolean) logMap.get("asynchronous");
                if (null != asynchronous && asynchronous) {
                    newLog.set("asynchronousstatus", AsynchronousStatusEnum.SEND.getType());
                }
                // Messages longer than 255 characters, such as a full stack trace, are replaced by
                // a generic failure text in the display column; servicemessage_tag always keeps
                // the full message.
                if (message.length() > 255) {
                    newLog.set("servicemessage",
                            ResManager.loadKDString("任务执行失败","ProgramTask_7","fi-fcc-business"));
                } else {
                    newLog.set("servicemessage",message);
                }
                newLog.set("servicemessage_tag",message);
                // Uses the same nonce that was passed to the service in FccServiceContext, so the
                // log line can be matched with the call.
                newLog.set("traceid",logMap.get("UUID"));
                newLog.set("servicestartdate",logMap.get("startDate"));
                newLog.set("serviceenddate",logMap.get("endDate"));
            }
        }
        // Any result other than success, doing or notStart reaches here with a blank status and is
        // stored as ERROR; a collected message over 255 characters is replaced by a generic error
        // text.
        if (StringUtils.isBlank(taskLog.getString("taskstatus"))) {
            taskLog.set("taskstatus", FccExecuteStatusEnum.ERROR.getType());
            taskLog.set("taskmessage", taskMessage.length() > 255 ? ResManager.loadKDString("程序执行错误。", "ProgramTask_8", "fi-fcc-business") : taskMessage);
        }
        // The exception text is used only when no service supplied a warning or failure message.
        if (null != exceptionStr && StringUtils.isBlank(taskMessage)) {
            taskLog.set("taskmessage", exceptionStr);
        }
        taskLog.set("entryentity",logEntity);
        // Saves the header and its child rows in a single save call.
        SaveServiceHelper.save(new DynamicObject[]{taskLog});
    }

    /**
     * 根据前置服务集合，对服务集合进行排序
     * @param entryentity 服务集合
     * @return 拓扑排序后的服务集合
     */
    private List<DynamicObject> sortServices(DynamicObjectCollection entryentity) {
        // k-服务ID  v-前置服务ID集合
        Map<Long,List<Long>> serviceMap = new HashMap<>(1);
        // Maps a service id to its task row. Rows with no service are skipped, and if a service is
        // listed twice the later row is kept.
        Map<Long,DynamicObject> serviceObjMap = new HashMap<>(1);
        List<DynamicObject> sortedList = new ArrayList<>(1);
        for (DynamicObject serviceEn : entryentity) {
            DynamicObject service = serviceEn.getDynamicObject("service");
            if (null == service) {
                continue;
            }
            Long serviceId = service.getLong("id");
            serviceObjMap.put(serviceId,serviceEn);
            // Prerequisite services form a multi-basedata collection; fbasedataid_id is the id of
            // the referenced service.
            MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEn.
                    get("preservice");
            List<Long>  preServiceList = new ArrayList<>(1);
            if (null != preServices && preServices.size() > 0) {
                for (DynamicObject preService : preServices) {
                    Long preServiceId = preService.getLong("fbasedataid_id");
                    preServiceList.add(preServiceId);
                }
            }
            // Every service gets a key, even one with no prerequisites, so every service is passed
            // to the traversal below.
            serviceMap.put(serviceId,preServiceList);
        }
        List<Long> sortedService = new ArrayList<>(1);
        Set<Long> visited = new HashSet<>();
        // HashMap key order is not the row order, so services that do not depend on each other may
        // run in any relative order.
        for (Long serviceId : serviceMap.keySet()) {
            if (!visited.contains(serviceId)) {
                HasCycleUtils.dfs(serviceId,visited,serviceMap,sortedService);
            }
        }
        // Rows follow the id order that HasCycleUtils.dfs wrote into sortedService.
        for (Long sortId : sortedService) {
            sortedList.add(serviceObjMap.get(sortId));
        }
        return sortedList;
    }

    /**
     * Reorders the batch so that entries follow their prerequisite order, using one query across
     * all checkout flows in the batch. When no entry of the batch has a prerequisite, the input
     * list is returned unchanged.
     */
    private List<Map> sortTaskEntry(List<Map> taskEntryList) {
        // k-任务ID  v-前置任务ID集合
        Map<Long,List<Long>> preTaskMap = new HashMap<>(1);
        List<Map> sortedTask = new ArrayList<>(1);
        List<Long> sortedTaskId = new ArrayList<>(1);
        Set<Long> visited = new HashSet<>();
        Map<Long, Map> taskIdMap = new HashMap<>(1);
        Set<Long> flowIdSet = new HashSet<>(1);
        List<Long> taskIdList = new ArrayList<>(1);
        // Each entry is indexed by its entryId; if two maps share an id, the later one replaces
        // the earlier in taskIdMap.
        for (Map taskEntry : taskEntryList) {
            Long taskEnId = (Long)taskEntry.get("entryId");
            taskIdList.add(taskEnId);
            taskIdMap.put(taskEnId, taskEntry);
            // 收集方案执行流水Id集合
            Long checkFlowId = (Long) taskEntry.get("checkoutflowid");
            flowIdSet.add(checkFlowId);
        }
        // A single IN filter on all flow ids in the batch replaces one query per entry.
        QFilter qFilter = new QFilter("flowid", "in", flowIdSet);

        // 查询依赖关系
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_PRETASKS,
                "taskrowid, entryentity, entryentity.othertaskid", new QFilter[]{qFilter}, "taskrowid")) {
            // Each row pairs one task row id with one prerequisite id, and rows are ordered by
            // taskrowid.
            for (Row row : ds) {
                Long taskRowId = row.getLong("taskrowid");
                // Records for entries outside this batch are ignored, though their prerequisite
                // ids may still point outside the batch.
                if (!taskIdList.contains(taskRowId)) {
                    // 方案中不包含当前的执行任务,跳过
                    continue;
                }
                Long otherTaskId = row.getLong("entryentity.othertaskid");
                // Null or zero ids come from records with no prerequisite rows and add no edge.
                if (null != otherTaskId && otherTaskId != 0L) {
                    preTaskMap.computeIfAbsent(taskRowId, k -> new ArrayList<>()).add(otherTaskId);
                }
            }
        }

        // Without any edge, there is nothing to reorder.
        if (preTaskMap.size() > 0) {
            for (Long serviceId : preTaskMap.keySet()) {
                if (!visited.contains(serviceId)) {
                    HasCycleUtils.dfs(serviceId, visited, preTaskMap, sortedTaskId);
                }
            }

            // Ids that the traversal emits but that are not in this batch are dropped here.
            for (Long sortId : sortedTaskId) {
                if(taskIdList.contains(sortId)){
                    sortedTask.add(taskIdMap.get(sortId));
                }
            }
            // Entries the traversal never emitted keep their original relative order and go after
            // the sorted ones. For example, with A, B, C where only B has a prerequisite, C ends
            // up after the entries emitted for B.
            for (Long sortId : taskIdList){
                if(!sortedTaskId.contains(sortId)){
                    sortedTask.add(taskIdMap.get(sortId));
                }
            }
            return sortedTask;
        }
        return taskEntryList;
    }

}
