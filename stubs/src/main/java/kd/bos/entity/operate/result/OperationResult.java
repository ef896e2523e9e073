/* Stand-in of the host platform's OperationResult, written from what this project calls. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;

    private final List<IOperateInfo> errors = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addErrorInfo(String message) {
        errors.add(() -> message);
    }
}
