/*
 * Stand-in for the host platform's OrgUnitServiceHelper: one root org.
 */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return 1L;
    }
}
