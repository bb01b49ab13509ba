/*
 * Mutable holder for one integration-service answer, from status and message through bill ids,
 * filter text, timings and executor to tenant data. FccExecuteServiceHelper builds it with
 * FccConvertHelper.mapConvertToResultCt and then passes it to transQFilterToIds. That call may
 * replace ids with the bills selected by the filter in customParam, or empty ids and set
 * tooManyIds when there are too many. Every member is a plain getter or setter with no checks.
 */
package kd.fi.fcc.business.dto;

import java.util.Date;

/**
 * 集成服务执行结果
 */
public class FccServiceResult {
    private String status;
    private String message;
    private String formId;
    /**
     * Bill ids as JSON-array text, for example "[101,103]"; the converter tests show that an
     * existing non-empty value stops transQFilterToIds from refilling it.
     */
    private String ids;
    private String customParam;
    private String syncTaskStatus;
    private Long executor;
    private Date executeStartTime;
    private Date executeEndTime;
    /**
     * False until transQFilterToIds finds more bills than the maxidssize parameter allows; it then
     * also leaves ids as "" and appends a limit note to message.
     */
    private boolean tooManyIds;
    private String tenantId;
    private String accountId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public String getSyncTaskStatus() {
        return syncTaskStatus;
    }

    public void setSyncTaskStatus(String syncTaskStatus) {
        this.syncTaskStatus = syncTaskStatus;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public Date getExecuteStartTime() {
        return executeStartTime;
    }

    public void setExecuteStartTime(Date executeStartTime) {
        this.executeStartTime = executeStartTime;
    }

    public Date getExecuteEndTime() {
        return executeEndTime;
    }

    public void setExecuteEndTime(Date executeEndTime) {
        this.executeEndTime = executeEndTime;
    }

    public boolean isTooManyIds() {
        return tooManyIds;
    }

    public void setTooManyIds(boolean tooManyIds) {
        this.tooManyIds = tooManyIds;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
