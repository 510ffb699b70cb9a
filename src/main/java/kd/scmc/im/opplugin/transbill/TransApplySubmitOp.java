/*
 * Handles the submit operation for a transfer apply bill. onPreparePropertys lists the header and
 * entry fields to load, and onAddValidators registers a template validator, a start-date validator
 * and a service-attribute validator. In the transaction hooks, each bill gets the current user and
 * time as last updater. On every entry row, the remaining transfer-out and transfer-in quantities
 * are reset from baseqty and auditqty, and the row status is set to B.
 */
package kd.scmc.im.opplugin.transbill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scmc.im.validator.general.ServiceAttributeValidator;
import kd.scmc.im.validator.general.StartDateValidator;
import kd.scmc.im.validator.plugin.ApplyBillValidatorPlugin;
import kd.scmc.im.validator.plugin.BillTplBaseValidatorPlugin;

/**
 * @ClassName : TransApplySubmitOp
 * @Description : 提交时，将上次修改动作和上次修改时间，修改为当前操作人和当前时间
 */
public class TransApplySubmitOp extends AbstractOperationServicePlugIn {

	/**
	 * 需要查询出来的字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The transaction hooks below read and set entry fields, so those fields must appear in
		// this key list.
		List<String> keys = e.getFieldKeys();
		// 单据头
		keys.add("inwarehouse");
		keys.add("biztime");
		keys.add("transtype");
		keys.add("lastupdateuser");
		keys.add("lastupdatetime");

		keys.add("warehouse");
		keys.add("inwarehouse");
		keys.add("location");
		keys.add("inorg");
		keys.add("outorg");
		keys.add("auxpty");

		// 单据分录
		keys.add("billentry.seq");
		keys.add("material");
		keys.add("unit2nd");
		keys.add("qtyunit2nd");
		keys.add("rowbillstatus");
		keys.add("remaintransoutbaseqty");
		keys.add("remaintransoutqty");
		keys.add("baseqty");
		keys.add("qty");
		keys.add("remtrsinbaseqty");
		keys.add("remtrsinqty");
		keys.add("lotnumber");
		keys.add("auditqty");
		keys.add("auditqty");
		keys.add("ecostcenter");
		keys.add("linetype");
		keys.add("profitcenter");
		keys.add("cprofitcenter");
	}

	/**
	 * 注册提交操作的校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The template validator is built for the "submit" action and this plug-in's entity name.
		// It is given e and run at once with validate(), unlike the next two validators, which are
		// added to the list.
		BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e, "submit", this.billEntityType.getName());
		tplValidator.validate();
		// 调入/调出组织及仓库的启用日期校验
		StartDateValidator startDateValidator = new StartDateValidator("inorg", "inwarehouse", "outorg", "warehouse",
				true);
		e.getValidators().add(startDateValidator);
		e.addValidator(new ServiceAttributeValidator());

	}

	/**
	 * 提交时，将上次修改动作和上次修改时间，修改为当前操作人和当前时间
	 * 将单据分录上的剩余下达基本数量、剩余入库基本数量改为基本数量，剩余下达数量、剩余入库数量改为审批数量
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		for (DynamicObject bill : entities) {
			// 修改操作人为当前操作人
			bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));
			// 修改操作时间为当前操作时间
			bill.set("lastupdatetime", new Date());
			DynamicObjectCollection dt = bill.getDynamicObjectCollection("billentry");
			// Base fields take baseqty and plain fields take auditqty. For example, a row with
			// baseqty 10 and auditqty 5 ends with remaintransoutbaseqty and remtrsinbaseqty at 10,
			// and remaintransoutqty and remtrsinqty at 5.
			for (DynamicObject row : dt) {
				row.set("remaintransoutbaseqty", row.getBigDecimal("baseqty"));
				row.set("remaintransoutqty", row.getBigDecimal("auditqty"));
				row.set("remtrsinbaseqty", row.getBigDecimal("baseqty"));
				row.set("remtrsinqty", row.getBigDecimal("auditqty"));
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
			// 循环分录集合 将行状态设置为“B”
			collection.forEach(v -> {
				// Unsubmit writes A to this same field, so the two operations switch each row
				// between A and B.
				v.set("rowbillstatus", "B");
			});
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}
	
}
