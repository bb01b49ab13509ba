/*
 * Stand-in for the host platform's OperationServiceHelper: of the operations, "save" saves to the
 * data store here; any other fails, naming it.
 */
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        if (!"save".equals(operationKey)) {
            IOperateInfo error = () -> "unknown operation " + operationKey;
            return new OperationResult(Collections.singletonList(error));
        }
        SaveServiceHelper.save(objects);
        return new OperationResult(Collections.emptyList());
    }
}
