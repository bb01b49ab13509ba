/*
 * Stand-in for the host platform's OperationServiceHelper: runs "save", the one operation the code
 * calls, on the data store here.
 */
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects, OperateOption option) {
        SaveServiceHelper.save(objects);
        return new OperationResult(Collections.emptyList());
    }
}
