/*
 * Stand-in for the host platform's AppParam: names an application's parameters for an org.
 */
package kd.bos.entity.param;

public class AppParam {

    public AppParam(String appId, long orgId) {
    }
}
