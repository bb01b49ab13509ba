package kd.fi.fcc.business.helper;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.fcc.business.dto.FccServiceResult;

/**
 * 集成服务调用
 */
public class FccExecuteServiceHelper {

    /**
     * Calls the service named by cloud, app, service interface and method with the parameter map,
     * turns its answer into a result and fills the result's bill ids from its filters.
     */
    public static FccServiceResult executeServiceItem(String cloudId, String appId, String serviceInterface,
            String serviceMethod, String srcSys, String serviceType, String number, Long bizOrgId, String isvId,
            Map<String, Object> params, boolean currentTenant) {
        Object answer = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceInterface, serviceMethod, params);
        FccServiceResult result = FccConvertHelper.mapConvertToResultCt((Map<String, Object>) answer);
        FccConvertHelper.transQFilterToIds(result);
        return result;
    }
}
