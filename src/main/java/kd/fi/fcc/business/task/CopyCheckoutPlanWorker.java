/*
 * Runs on a worker thread under the caller's request context and saves a clone of a checkout plan
 * through the standard save operation. Failure text, whether joined save errors or a thrown
 * exception, goes into the "fcc" application cache under a key built from the option's taskid
 * variable. The scheduled task with that id is then always marked stopped, so the cache entry is
 * the only sign of failure.
 */
package kd.fi.fcc.business.task;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.iep.util.ThrowableHelper;

class CopyCheckoutPlanWorker implements Runnable {
	
	private static final Log logger = LogFactory.getLog(CopyCheckoutPlanWorker.class);
	private RequestContext rc;
	private DynamicObject planObj;
	private OperateOption option;
	public CopyCheckoutPlanWorker(RequestContext rc, DynamicObject planObj, OperateOption option) {
		this.rc = rc;
		this.planObj = planObj;
		this.option = option;
	}

	@Override
	public void run() {
		// Copies the submitting thread's context onto this worker thread so the save runs under
		// the caller's context.
		RequestContext.copyAndSet(rc);
		String taskid = option.getVariableValue("taskid");
		OperationResult result = null;
		try {
			DynamicObject newPlan = (DynamicObject) new CloneUtils(true, true).clone(planObj);
			result = OperationServiceHelper.executeOperate("save","fcc_checkout_plan",new DynamicObject[]{newPlan},option);
            if (!result.isSuccess()) {
            	StringBuffer error = new StringBuffer();
            	List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
            	for(IOperateInfo errorInfo : errors) {
            		error.append(errorInfo.getMessage()).append(",");
            	}
            	if(errors.size()>0) {
            		// Drops the trailing comma: messages a and b build "a,b," and become "a,b".
            		// The size check keeps an empty buffer from being cut.
            		error.delete(error.length()-1, error.length());
            	}
            	IAppCache cache = AppCache.get("fcc");
            	cache.put("CopyCheckoutPlanTask_error"+taskid, error.toString());
            }
		}catch(Exception e) {
			IAppCache cache = AppCache.get("fcc");
			cache.put("CopyCheckoutPlanTask_error"+taskid, ThrowableHelper.toString(e));
		}finally {
			// Runs after success, failed save and exception alike, so the task is always stopped.
			ExecutorService.getInstance().getObjectFactory().getTaskDao().setStop(taskid);
		}
	}
}
