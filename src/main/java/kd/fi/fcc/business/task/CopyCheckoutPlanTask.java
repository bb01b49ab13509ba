/*
 * Loads the plan named by the planId parameter, records the scheduler task id in an operate
 * option, and hands both to a worker thread that saves the copy.
 */
package kd.fi.fcc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 后台复制台账计划：在工作线程上由 CopyCheckoutPlanWorker 保存计划的副本
 */
public class CopyCheckoutPlanTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(params.get("planId"), "fcc_checkout_plan");
        OperateOption option = OperateOption.create();
        option.setVariableValue("taskid", getTaskId());
        // The thread is not joined, so execute returns before the save; the worker stops the task
        // when it ends.
        new Thread(new CopyCheckoutPlanWorker(requestContext, plan, option)).start();
    }
}
