/*
 * Submit operation for material requisition bills. It loads the header fields and the entry
 * quantity and status fields. It adds the template validators for submit, a start-date check and a
 * service-attribute check. Before the transaction every entry's row status is set to B. At the
 * start of the transaction each bill is stamped with the last updater and time, and each entry's
 * outbound progress is reset.
 */
package kd.scmc.im.opplugin.outbill;

import java.math.BigDecimal;
import java.util.Date;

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
 * @desc 物料需求单-提交
 */
public class MaterialReqBillSubmitOp extends AbstractOperationServicePlugIn 
{

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) 
	{

		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("unit2nd");
		e.getFieldKeys().add("qtyunit2nd");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("baseqty");                    
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("auditqty");
		e.getFieldKeys().add("outbaseqty");			//出库基本数量，提交为0 
		e.getFieldKeys().add("outqty");             //出库数量，提交为0
		e.getFieldKeys().add("remainoutbaseqty");	//剩余发料基本数量，提交为基本数量
		e.getFieldKeys().add("remainoutqty");		//剩余发料数量，提交为审核数量
		e.getFieldKeys().add("ecostcenter");
		e.getFieldKeys().add("rowstatus");
		e.getFieldKeys().add("lotnumber");
		e.getFieldKeys().add("biztime");
		e.getFieldKeys().add("lastupdateuser");
		e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("linetype");
        e.getFieldKeys().add("profitcenter");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e)
	{
		super.onAddValidators(e);
		// 单据模板校验
		BillTplBaseValidatorPlugin tplValidator = new ApplyBillValidatorPlugin(e,"submit",this.billEntityType.getName());
		tplValidator.validate();
		// Start dates are checked against the bizorg and warehouse fields.
		e.addValidator(new StartDateValidator("bizorg", "warehouse",null,null, false));
		// 服务属性合法性校验
		e.addValidator(new ServiceAttributeValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	     DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            bill.set("lastupdateuser", UserServiceHelper.getCurrentUser("id"));//添加当前操作人的ID
            bill.set("lastupdatetime", new Date());//最后更新时间
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entrys) {
                BigDecimal baseQty = entry.getBigDecimal("baseqty");//基本数量
                BigDecimal auditQty = entry.getBigDecimal("auditqty");//审核通过数量
                // Outbound quantities are set back to zero, so a bill submitted again starts with
                // nothing issued.
                entry.set("outbaseqty", BigDecimal.ZERO);//出库基本数量
                entry.set("outqty", BigDecimal.ZERO);//出库数量
                // Remaining quantity starts from the approved quantity, while remaining base
                // quantity starts from baseqty. For example, qty 10, auditqty 8 and baseqty 10
                // give remainoutqty 8 and remainoutbaseqty 10.
                entry.set("remainoutqty", auditQty);//剩余出库数量
                entry.set("remainoutbaseqty", baseQty);//剩余出库基本数量
                
            }
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			 DynamicObjectCollection billentrys = dynamicObject.getDynamicObjectCollection("billentry");
			 for (DynamicObject billentry : billentrys) {
				 // Every row is set to B whatever its earlier status was.
				 billentry.set("rowstatus", "B");
			}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// Adds no work beyond the base class call.
		super.afterExecuteOperationTransaction(e);
	}
	
	
}
