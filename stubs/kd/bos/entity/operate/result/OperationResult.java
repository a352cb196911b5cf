// Stand-in for the host platform (kd.bos): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public boolean isSuccess() {
        return validateResult.errorSize() == 0;
    }

    public void addError(Object pk, String message) {
        ValidateResult error = new ValidateResult();
        error.getAllErrorInfo().add(new OperateErrorInfo(pk, message));
        validateResult.getValidateErrors().add(error);
    }
}
