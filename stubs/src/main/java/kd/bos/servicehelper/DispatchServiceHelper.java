/*
 * Stand-in for the host platform's DispatchServiceHelper, which calls a business app's service.
 * Those apps are not here: every call is answered with a copy of the parameter map it was given,
 * so a service's configured parameters (status, message, formid, ids, customparam, data, ...)
 * are its answer.
 */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return new HashMap<>((Map<String, Object>) params[0]);
    }
}
