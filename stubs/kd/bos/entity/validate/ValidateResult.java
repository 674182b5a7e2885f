package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the Kingdee Cosmic platform: the errors of one check of an operation.
 */
public class ValidateResult {
    private final List<OperateErrorInfo> errorInfos;

    public ValidateResult(List<OperateErrorInfo> errorInfos) {
        this.errorInfos = errorInfos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }
}
