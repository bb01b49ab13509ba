/*
 * Stand-in for the host platform's AppParam: names an application's parameters for an org.
 */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final long orgId;

    public AppParam(String appId, long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }
}
