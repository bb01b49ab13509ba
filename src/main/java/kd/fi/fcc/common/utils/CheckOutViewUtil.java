/*
 * Resolves a checkout plan to its organisation view, then lists the leaf organisations of that
 * view; callers pass the result of getView into getAllLeaveOrgs.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 台账计划视图
 */
public class CheckOutViewUtil {

    /**
     * 计划的组织视图
     */
    public static long getView(Long planId) {
        // Loads only the view field and reads the view's id through the dotted path view.id.
        return BusinessDataServiceHelper.loadSingle("fcc_checkout_plan", "view",
                new QFilter[]{new QFilter("id", "=", planId)}).getLong("view.id");
    }

    /**
     * 视图中叶子组织的ID
     */
    public static List<Long> getAllLeaveOrgs(long view) {
        QFilter filter = new QFilter("view", "=", view).and("isleaf", "=", true);
        List<Long> orgIds = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row throws; when no row matches,
        // the list comes back empty.
        try (DataSet ds = QueryServiceHelper.queryDataSet("CheckOutViewUtil", "bos_org_structure", "org.id",
                filter.toArray(), null)) {
            for (Row row : ds) {
                orgIds.add(row.getLong("org.id"));
            }
        }
        return orgIds;
    }
}
