/*
 * Stand-in for the host platform's SystemParamServiceHelper: the app parameters by name, in PARAMS,
 * set from the scheduler stand-in's input.
 */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    public static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return PARAMS.get(name);
    }
}
