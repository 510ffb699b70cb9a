/*
 * Prepares transfer-out bills on submit in three steps. It adds a validator that checks the
 * in-location against the in-warehouse. It fills in-owner data through OwnerHelper before the
 * transaction. Inside the transaction it resets each entry's remaining-transfer-in and return
 * quantities from the row's own quantities. onPreparePropertys loads every field these steps read
 * or write.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scmc.im.business.helper.OwnerHelper;
import kd.scmc.im.validator.general.TransitLocationMustInputValidator;

public class TransOutSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();

		list.add("transtype");
		list.add("org");
		list.add("inorg");
		list.add("warehouse");
		list.add("inwarehouse");
		list.add("inlocation");

		// The remaining and return quantity fields are loaded so beginOperationTransaction can
		// overwrite them.
		list.add("remaintransinbaseqty");
		list.add("remaintransinqty");
		list.add("baseqty");
		list.add("qty");
		
		list.add("returnqty");
		list.add("returnbaseqty");
		list.add("remainreturnqty");
		list.add("remainreturnbaseqty");

		list.add("transitowner");
		list.add("invscheme");

		//////////////////行
		list.add("billentry.seq");
		list.add("billentry.owner");
		list.add("billentry.ownertype");
		list.add("billentry.outowner");
		list.add("billentry.outownertype");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		BigDecimal baseQty = null;
		BigDecimal qty = null;
		// Every entry of every submitted bill is reset, so submitting again discards earlier
		// remaining and returned amounts.
		for (DynamicObject bill : entities) {
			DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");

			for (DynamicObject row : dt) {
				// qty and baseQty are reassigned for each row, so no value carries over from the
				// previous row despite being declared outside the loop.
				qty = row.getBigDecimal("qty");
				baseQty = row.getBigDecimal("baseqty");
				// For a row with qty 8 and baseqty 16, the result is remaintransinqty 8,
				// remaintransinbaseqty 16, returnqty 0, returnbaseqty 0, remainreturnqty 8 and
				// remainreturnbaseqty 16.
				row.set("remaintransinbaseqty", baseQty);
				row.set("remaintransinqty",qty);
				row.set("returnqty", BigDecimal.ZERO);  //已退数量
				row.set("returnbaseqty", BigDecimal.ZERO);
				row.set("remainreturnqty", qty); //剩余可退货数量
				row.set("remainreturnbaseqty", baseQty);
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// 调入仓库有库位管理时，调入库位不能为空
		e.getValidators().add(new TransitLocationMustInputValidator("inwarehouse", "inlocation"));
	};
	
	/**
	 * 代管间调拨，调出单提交的时候，我们将调入货主和调入货权类型参考调出，自动带出
	 */
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		//代管间调拨，调出家调出单提交的时候，我们将调入货主和调入货权类型参考调出，自动带出
		OwnerHelper.handleTransOut4InOwner(e);
	}
}
