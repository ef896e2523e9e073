/*
 * Stand-in of the host platform's OperationServiceHelper, written from what this project calls: the
 * delete operation deletes the records no other stored record refers to, with one error for each
 * record that is referred to.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks) {
        if (!"delete".equals(operationKey)) {
            throw new KDBizException("OperationServiceHelper: " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            if (DataStore.isReferred(entity, pk)) {
                String number = BusinessDataServiceHelper.loadSingle(pk, entity).getString("number");
                result.addErrorInfo(ResManager.loadKDString("“%1$s”已被引用，不能删除。", "OperationServiceHelper_0", "bos-stub", number));
            } else {
                DataStore.delete(entity, new QFilter[] {new QFilter("id", "=", pk)});
                result.getSuccessPkIds().add(pk);
            }
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
