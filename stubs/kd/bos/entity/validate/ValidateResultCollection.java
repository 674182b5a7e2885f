package kd.bos.entity.validate;

import java.util.List;

/**
 * Stand-in for the Kingdee Cosmic platform: the failed checks of an operation.
 */
public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors;

    public ValidateResultCollection(List<ValidateResult> validateErrors) {
        this.validateErrors = validateErrors;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
