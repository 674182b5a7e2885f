package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Stand-in for the Kingdee Cosmic platform: the result of an operation, failed when it holds errors.
 */
public class OperationResult {
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public OperationResult(List<String> errors) {
        errors.forEach(message -> errorInfos.add(new OperateErrorInfo(message)));
    }

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }

    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(
                isSuccess() ? new ArrayList<>() : Collections.singletonList(new ValidateResult(errorInfos)));
    }
}
