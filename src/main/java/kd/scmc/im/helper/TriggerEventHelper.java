package kd.scmc.im.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.events.BizEventServiceHelper;

/**
 * 触发单据操作的业务事件
 */
public class TriggerEventHelper {

    /**
     * Publishes the operation's business event for the bills that went through it: the form, the
     * operation type and the bills' ids. Nothing is published for an empty batch.
     *
     * @param bills  操作成功的单据
     * @param opType 操作类型
     * @param formId 单据标识
     * @param option 操作选项
     */
    public void triggerEventByOp(DynamicObject[] bills, String opType, String formId, OperateOption option) {
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        BizEventServiceHelper.publish(formId, opType, billIds);
    }
}
