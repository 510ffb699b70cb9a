/*
 * Handles the unsubmit operation for a transfer apply bill and undoes the entry changes that
 * submit makes. It loads the remaining-quantity and row-status fields. It then clears the four
 * remaining transfer-out and transfer-in quantities to null on every entry row and sets every row
 * status back to A. Header fields such as the last updater are not changed here.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @ClassName : TransApplyUnSubmitOp
 */
public class TransApplyUnSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * 需要查询出来的字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only fields written below are listed; baseqty and auditqty are not needed because
        // nothing here reads them.
        List<String> keys = e.getFieldKeys();
        // 单据分录
        keys.add("material");
        keys.add("remaintransoutbaseqty");
        keys.add("remaintransoutqty");
        keys.add("remtrsinbaseqty");
        keys.add("remtrsinqty");
        keys.add("profitcenter");
        keys.add("cprofitcenter");
        keys.add("rowbillstatus");
    }

    /**
     * 将单据分录上的剩余下达数量、剩余下达基本数量、剩余入库数量、剩余入库基本数量数据清空
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject bill : entities) {
            // 获取单据分录
            DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
            // 循环单据分录 ，并清空内容
            for (DynamicObject row : dt) {
                // The fields are set to null rather than zero, so they stay empty until the next
                // submit refills them from baseqty and auditqty.
                row.set("remaintransoutbaseqty", null);
                row.set("remaintransoutqty", null);
                row.set("remtrsinbaseqty", null);
                row.set("remtrsinqty", null);
            }
        }
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	super.beforeExecuteOperationTransaction(e);
    	// 循环数据包
        for (DynamicObject data : e.getDataEntities()) {
        	// 获取分录集合
        	DynamicObjectCollection collection = data.getDynamicObjectCollection("billentry");
        	// 循环分录集合 将行状态设置为“A：暂存”
        	collection.forEach(v -> {
        		// This reverses the B that submit writes, returning the rows to the temporary
        		// state.
        		v.set("rowbillstatus", "A");
        	});
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	super.afterExecuteOperationTransaction(e);
    }
}
