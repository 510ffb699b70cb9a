// Stand-in for the host platform (not the real one): one message of an operation, for a bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Holds a message's bill key, bill index, text and level; toString prints level then text.
 */
public class OperateErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, int dataEntityIndex, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
