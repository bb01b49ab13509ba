/*
 * Updates the status, actual start and end times, and executor of one row in
 * t_fcc_checkflow_det_entry, matched by fentryid on the "fi" database route. The public methods
 * delegate to private update routines or run the SQL directly. On failure they log the full stack
 * trace at error level and rethrow, so callers still see the failure. Which columns a call writes
 * depends on the status passed and on which dates are null.
 */
package kd.fi.fcc.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fcc.common.enums.TaskStatusEnum;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * <p>
 * * @Description 任务实体项 Helper
 */
public class CheckOutTaskHelper {
    private static final Log log = LogFactory.getLog(CheckOutTaskHelper.class);

    /**
     * 设置任务状态
     *
     * @param taskId    任务Id
     * @param taskstatus 任务状态
     * @param startTime  开始时间
     * @param endTime    结束时间
     */
    public static void writeTaskFlowStatus(Long taskId, String taskstatus, Date startTime, Date endTime) {
        try {
            updateTaskDetailStatus(taskId, taskstatus, startTime, endTime);
        } catch (Exception e) {
            // The guard avoids building the full stack-trace string when error logging is off.
            if (log.isErrorEnabled()) {
                log.error("CheckOutTaskHelper writeTaskFlowStatus occur exception, e:" + ExceptionUtils.getFullStackTrace(e));
            }
            throw e;
        }

    }

    /**
     * With this overload, status-specific rules apply, and a non-null executor replaces the
     * current user as fexecutorid.
     */
    public static void writeTaskFlowStatus(Long taskId,String taskstatus,Date startTime, Date endTime, Long executor) {
        try {
            updateTaskDetailStatus(taskId,taskstatus,startTime,endTime,executor);
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("CheckOutTaskHelper writeTaskFlowStatus occur exception, e:" + ExceptionUtils.getFullStackTrace(e));
            }
            throw e;
        }
    }

    /**
     * All three columns are always written, so a null start or end time clears the stored value.
     * The executor column is left unchanged.
     */
    public static void writeTaskFlowStatusAndTwoDate(Long taskId,String taskstatus,Date startTime, Date endTime) {
        try {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ?, ftruestarttime = ?, ftrueendtime = ? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus,startTime,endTime,taskId});
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("CheckOutTaskHelper writeTaskFlowStatus occur exception, e:" + ExceptionUtils.getFullStackTrace(e));
            }
            throw e;
        }
    }

    /**
     * 更新任务实体项信息
     */
    private static void updateTaskDetailStatus(Long detailId, String taskstatus, Date startTime, Date endTime) {

        // The request's current user is written as executor in every branch that updates the row.
        long currUserId = RequestContext.get().getCurrUserId();
        // Only the null dates are skipped. Start null with an end time sets only the end, and vice
        // versa. When both dates are non-null, both are written.
        if (startTime == null && endTime != null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftrueendtime = ?,fexecutorid = ? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, endTime, currUserId, detailId});
        } else if (endTime == null && startTime != null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime = ? ,fexecutorid = ? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, startTime, currUserId, detailId});
        } else if (startTime == null && endTime == null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,fexecutorid = ? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, currUserId, detailId});
        } else {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime = ?,ftrueendtime = ?,fexecutorid = ? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, startTime, endTime, currUserId, detailId});
        }
    }

    private static void updateTaskDetailStatus(Long detailId, String taskstatus, Date startTime, Date endTime, Long executor) {

        // A null executor falls back to the current user. The NOT_START branch ignores this value
        // and writes 0.
        long currUserId = executor != null ? executor : RequestContext.get().getCurrUserId();
        // Status checks run before the date checks, so NOT_START and DOING apply their own rules
        // regardless of the dates passed. NOT_START clears both times and sets the executor to 0.
        if (TaskStatusEnum.NOT_START.getType().equals(taskstatus)) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=null,ftrueendtime=null,fexecutorid=0 WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, detailId});
        }else if (TaskStatusEnum.DOING.getType().equals(taskstatus)) {
            // DOING always clears the end time. The start time is set from the argument, or
            // cleared when the argument is null.
            if (startTime != null){
                String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=?,ftrueendtime=null,fexecutorid=? WHERE fentryid=?;";
                DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, startTime, currUserId, detailId});
            } else {
                String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=null,ftrueendtime=null,fexecutorid=? WHERE fentryid=?;";
                DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, currUserId, detailId});
            }
        }else if (startTime != null && endTime != null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=?,ftrueendtime=?,fexecutorid=? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, startTime, endTime, currUserId, detailId});
        } else if (startTime != null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=?,fexecutorid=? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, startTime, currUserId, detailId});
        } else if (endTime != null) {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftrueendtime=?,fexecutorid=? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, endTime, currUserId, detailId});
        } else {
            String sql = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,fexecutorid=? WHERE fentryid=?;";
            DB.update(DBRoute.of("fi"), sql, new Object[]{taskstatus, currUserId, detailId});
        }
    }

}
