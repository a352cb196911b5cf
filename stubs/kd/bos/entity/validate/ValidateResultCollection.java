// Stand-in for the host platform (kd.bos): the validations of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public int errorSize() {
        return validateErrors.stream().mapToInt(v -> v.getAllErrorInfo().size()).sum();
    }
}
