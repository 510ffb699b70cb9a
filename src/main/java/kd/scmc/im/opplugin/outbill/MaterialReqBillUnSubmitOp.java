/*
 * Unsubmit operation for material requisition bills. At the start of the transaction it sets each
 * entry's outbound and remaining outbound quantities, in both units, to zero, replacing the values
 * that submit wrote. The qty, baseqty and auditqty fields it loads are left untouched.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @desc 物料需求单-取消提交
 */
public class MaterialReqBillUnSubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		super.onPreparePropertys(e);

		List<String> keys = e.getFieldKeys();
		keys.add("material");
		keys.add("billentry");
		keys.add("baseqty");		//基本数量
		keys.add("qty");			//数量
		keys.add("auditqty");		//审核通过数量
		keys.add("outbaseqty");		//出库基本数量
		keys.add("outqty");			//出库数量
		keys.add("remainoutbaseqty");//剩余出库基本数量
		keys.add("remainoutqty");	//剩余出库数量
		keys.add("profitcenter");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : entrys) {
				entry.set("outbaseqty", BigDecimal.ZERO);//出库基本数量
				entry.set("outqty", BigDecimal.ZERO);//出库数量
				// Remaining quantities become zero here rather than going back to auditqty or
				// baseqty. A later submit computes them again from those fields.
				entry.set("remainoutqty", BigDecimal.ZERO);//剩余出库数量
				entry.set("remainoutbaseqty", BigDecimal.ZERO);//剩余出库基本数量
			}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Only delegates to the base class.
		super.afterExecuteOperationTransaction(e);
	}
}
