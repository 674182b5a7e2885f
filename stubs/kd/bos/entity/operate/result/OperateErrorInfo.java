package kd.bos.entity.operate.result;

/**
 * Stand-in for the Kingdee Cosmic platform: one error of an operation.
 */
public class OperateErrorInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
