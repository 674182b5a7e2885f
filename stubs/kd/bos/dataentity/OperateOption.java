package kd.bos.dataentity;

/**
 * Stand-in for the Kingdee Cosmic platform: the options of an operation (none are read here).
 */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
