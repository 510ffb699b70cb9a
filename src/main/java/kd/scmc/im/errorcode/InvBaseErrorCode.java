/*
 * Builds the bill-not-found error code with its localized message. Each call creates a new
 * ErrorCode.
 */
package kd.scmc.im.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存基础错误码
 */
public class InvBaseErrorCode {

    private InvBaseErrorCode() {
    }

    /**
     * 单据不存在
     */
    public static ErrorCode getBILL_NOT_EXISTS() {
        return new ErrorCode("BILL_NOT_EXISTS", ResManager.loadKDString(
                "单据不存在，可能已被删除，请刷新后重试。", "InvBaseErrorCode_0", "scmc-im-business"));
    }
}
