/*
 * Turns a service call result, given as a map or a fastjson object, into an FccServiceResult. A
 * parseable nested "data" payload is preferred; otherwise the top-level keys are read.
 * transQFilterToIds can then fill in bill ids by running the filters held in customParam against
 * the form named by formId. It stops early when the id count exceeds the configured maximum.
 */
package kd.fi.fcc.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.business.dto.FccServiceResult;
import kd.fi.fcc.common.utils.FccStringUtils;

/**
 * 操作结果转换. <br>
 **/
public class FccConvertHelper {
    private static final Log logger = LogFactory.getLog(FccConvertHelper.class);

    public static FccServiceResult mapConvertToResult(Map<String, Object> resultMap) {
        FccServiceResult fccServiceResult = new FccServiceResult();
        // A missing key becomes an empty string rather than null. String.valueOf stores any
        // non-string value as its toString text.
        String status = null != resultMap.get("status") ? String.valueOf(resultMap.get("status")) : "";
        String message = null != resultMap.get("message") ? String.valueOf(resultMap.get("message")) : "";
        String formId = null != resultMap.get("formid") ? String.valueOf(resultMap.get("formid")) : "";
        String ids = null != resultMap.get("ids") ? String.valueOf(resultMap.get("ids")) : "";
        String customParam = null != resultMap.get("customparam") ? String.valueOf(resultMap.get("customparam")) : "";
        String syncTaskStatus = null != resultMap.get("syncTaskStatus") ? String.valueOf(resultMap.get("syncTaskStatus")) : "";

        fccServiceResult.setStatus(status);
        fccServiceResult.setMessage(message);
        fccServiceResult.setFormId(formId);
        fccServiceResult.setIds(ids);
        fccServiceResult.setCustomParam(customParam);
        fccServiceResult.setSyncTaskStatus(syncTaskStatus);

        // The executor and both times accept any Number. Times are read as epoch milliseconds
        // through toDate.
        fccServiceResult.setExecutor(toLong(resultMap.get("executor")));
        fccServiceResult.setExecuteStartTime(toDate(resultMap.get("executeStartTime")));
        fccServiceResult.setExecuteEndTime(toDate(resultMap.get("executeEndTime")));
        return fccServiceResult;
    }

    public static FccServiceResult jsonConvertToResult(JSONObject apiResult) {
        return mapConvertToResultCt(apiResult);
    }

    public static FccServiceResult mapConvertToResultCt(Map<String, Object> apiResult) {
        // When the "data" value parses into a result, the top-level keys of apiResult are ignored
        // entirely.
        Object data = apiResult.get("data");
        FccServiceResult dataObject = parseData(data);

        FccServiceResult fccServiceResult;
        if (null != dataObject) {
            fccServiceResult = dataObject;
        } else {
            fccServiceResult = mapConvertToResult(apiResult);
        }
        return fccServiceResult;
    }

    private static FccServiceResult parseData(Object data) {
        if (null == data) {
            return null;
        }
        FccServiceResult fccServiceResult = null;

        // A JSONObject is serialised with toString and parsed again. A parse failure is logged and
        // yields null, which makes the caller fall back to mapConvertToResult.
        if (data instanceof String || data instanceof JSONObject) {
            try {
                fccServiceResult = JSON.parseObject(data.toString(), FccServiceResult.class);
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        } else if (data instanceof FccServiceResult) {
            fccServiceResult = (FccServiceResult) data;
        }
        return fccServiceResult;
    }

    /**
     * Works only when formId is set and does not start with "http", ids is empty, and customParam
     * is non-empty. In any other case the result is left untouched.
     */
    public static void transQFilterToIds(FccServiceResult fccServiceResult) {
        if (null == fccServiceResult) {
            return;
        }
        if (StringUtils.isEmpty(fccServiceResult.getFormId())) {
            return;
        }
        if (fccServiceResult.getFormId().startsWith("http")) {
            return;
        }
        if (StringUtils.isNotEmpty(fccServiceResult.getIds())) {
            return;
        }
        if (StringUtils.isEmpty(fccServiceResult.getCustomParam())) {
            return;
        }

        try {
            QFilter[] billFilters = FccStringUtils.parseQFilters(fccServiceResult.getCustomParam());
            List<Long> billIds = new LinkedList<>();
            // Try-with-resources closes the DataSet even when the size limit returns early from
            // inside the loop.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("FccQueryBillIds", fccServiceResult.getFormId(), "id", billFilters, null, -1)) {
                while (dataSet.hasNext()) {
                    billIds.add(dataSet.next().getLong("id"));
                    // The check runs after each add, so it trips on the first id beyond the
                    // maximum. With a maximum of 1000, the 1001st id triggers it. The existing
                    // message is kept as the prefix, tooManyIds is set, and ids stays empty.
                    if (billIds.size() > SysParamConfigHelper.getMaxIdsSize()) {
                        String message = fccServiceResult.getMessage();
                        String msgPattern = ResManager.loadKDString("%1$s单据数量超过“%2$d”张。", "FccConvertHelper_0", "fi-fcc-business");
                        String msg = String.format(msgPattern, message, SysParamConfigHelper.getMaxIdsSize());
                        //单据数量超过上限
                        fccServiceResult.setMessage(msg);
                        fccServiceResult.setTooManyIds(true);
                        return;
                    }
                }
            }
            // Ids are stored as JSON array text, such as [101,102]. A query with no rows stores
            // "[]".
            fccServiceResult.setIds(JSON.toJSONString(billIds));
        } catch (Exception e) {
            // Filter-parsing and query errors are logged and swallowed, which leaves ids unset.
            logger.error("transQFilterToIds error, fccServiceResult: {}", fccServiceResult, e);
        }
    }

    /**
     * Any other Number is converted with longValue, so a Double 2.7 becomes 2. Strings, including
     * numeric text, and null give null.
     */
    private static Long toLong(Object obj) {
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof Number) {
            return ((Number) obj).longValue();
        } else {
            return null;
        }
    }

    private static Date toDate(Object obj) {
        if (obj instanceof Date) {
            return (Date) obj;
        } else if (obj instanceof Number) {
            // A Number is taken as epoch milliseconds, so 0 becomes the start of 1970 UTC.
            return new Date(((Number) obj).longValue());
        } else {
            return null;
        }
    }
}
