/*
 * Reads the cap on ids in service results from a cached app parameter scoped to the root
 * organisation.
 */
package kd.fi.fcc.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数
 */
public class SysParamConfigHelper {

    /**
     * 单据数量上限的默认值
     */
    private static final int DEFAULT_MAX_IDS_SIZE = 1000;

    /**
     * 应用参数 maxidssize：集成服务结果的单据数量上限，未设置时为 1000
     */
    public static int getMaxIdsSize() {
        AppParam param = new AppParam("44W6RTUA4SKG", OrgUnitServiceHelper.getRootOrgId());
        Object maxIdsSize = SystemParamServiceHelper.loadAppParameterFromCache(param, "maxidssize");
        // Any Number is narrowed by intValue, so 1500.0 gives 1500; a missing value, or text such
        // as "2000", gives 1000.
        return maxIdsSize instanceof Number ? ((Number) maxIdsSize).intValue() : DEFAULT_MAX_IDS_SIZE;
    }
}
