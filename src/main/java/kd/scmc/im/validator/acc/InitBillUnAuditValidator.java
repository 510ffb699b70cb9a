/*
 * Blocks un-auditing of initial stock bills in two passes over the same bills. The first pass
 * raises an error for each entry whose org and warehouse WarehouseHelper.isFinishInit reports as
 * finished, while gathering bill ids and entry ids into one list. The second pass runs only when
 * MetaDataHelper.isBizAppExistCal() is true. It sends that list to InitBillCheckService in the
 * fi/cal app and turns each returned bill-id message into an error on that bill.
 */
package kd.scmc.im.validator.acc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.scmc.im.business.helper.MetaDataHelper;
import kd.scmc.im.business.helper.WarehouseHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class InitBillUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		try (TraceSpan span = Tracer.create("InitBillUnAuditValidator", "validate")) {
			//检测当前仓库是否初始化完成
			List<Object> billIds = new ArrayList<>(dataEntities.length);
			for (ExtendedDataEntity entity : dataEntities) {
				DynamicObject invBill = entity.getDataEntity();
				billIds.add(invBill.getPkValue());
				for (DynamicObject item : invBill.getDynamicObjectCollection("billentry")) {
					// Entry ids go into the same list as bill ids, so the service receives both
					// kinds of key in one call.
					billIds.add(item.getPkValue());
					DynamicObject orgDyc = invBill.getDynamicObject("org");
					DynamicObject warehouseDyc = item.getDynamicObject("warehouse");
					if (orgDyc != null && warehouseDyc != null
							&& WarehouseHelper.isFinishInit((Long) orgDyc.getPkValue(),
							Long.valueOf(warehouseDyc.getPkValue().toString()))) {
						String msg = String.format(ResManager.loadKDString("仓库“%s”初始化已完成，初始库存单不可反审核。","InitBillUnAuditValidator_0","scmc-im-opplugin", new Object[0]),warehouseDyc.getString("name"));
						// Raised per entry, so a bill with several finished warehouses gets
						// several messages.
						addMessage(entity, msg, ErrorLevel.Error);
					}
				}
			}
			//判断库存期初余额单在财务的单据是否已经核算
			if (MetaDataHelper.isBizAppExistCal()){
				@SuppressWarnings("unchecked")
				Map<Long, String> resultMap = (Map<Long, String>)DispatchServiceHelper.invokeBizService("fi","cal","InitBillCheckService","InitBillUnauditCheck",new Object[]{billIds});
				for (ExtendedDataEntity entity : dataEntities) {
					DynamicObject invBill = entity.getDataEntity();
					Long billId=(Long)invBill.getPkValue();
					// Only bills whose own id is a key of the returned map fail, and the map's
					// text is used as the message unchanged.
					if(resultMap.containsKey(billId)) {
						String msg=resultMap.get(billId);
						addMessage(entity, msg, ErrorLevel.Error);
					}
				}

			}
		}

	}
}
