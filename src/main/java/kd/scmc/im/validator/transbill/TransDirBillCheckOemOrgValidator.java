/*
 * Requires an entrusted inventory organization on transfer rows that come from an outsourcing
 * stock source bill and are kept by a supplier flagged as linked to an internal company. validate
 * first calls cacheData, which gathers every supplier keeper id across the batch and loads each
 * supplier's chkisinternalcompany flag with a single query into the instance map. checkEntry then
 * runs checkOemOrg on each bill that has rows, and checkOemOrg reads that map, so the map must be
 * filled first.
 */
package kd.scmc.im.validator.transbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当受托内部供应商时，校验要求填写“受托库存组织”字段
 */
public class TransDirBillCheckOemOrgValidator extends AbstractValidator {

	/**
	 * 供应商ID -> 是否关联内部公司
	 */
	private Map<Object, Boolean> supportChkIsInternalCompanyMap = new HashMap<>(16);
	
	@Override
	public Set<String> preparePropertys() {
		Set<String> set = super.preparePropertys();
		set.add("billentry.srcbillentity");
		set.add("billentry.keepertype");
		set.add("billentry.keeper");
		set.add("billentry.oemorg");
		set.add("seq");
		return set;
	}

	@Override
	public void validate() {
		// 缓存供应商
		cacheData();
		for (ExtendedDataEntity entity : dataEntities) {
			// 校验单据体是否存在
			checkEntry(entity);
		}
	}

	private void cacheData() {
		Set<Object> supplierIdSet = new HashSet<>();
		for (ExtendedDataEntity entity : dataEntities) {
			// 判空
			DynamicObject bill = entity.getDataEntity();
			DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");

			if (adjCol == null || adjCol.size() == 0) {
				continue;
			}
			for (DynamicObject entryRow : adjCol) {
				String keeperType = entryRow.getString("keepertype");
				DynamicObject keeper = entryRow.getDynamicObject("keeper");
				// Only rows whose keeper type is the supplier entity and whose keeper is set
				// contribute an id; the set drops duplicates across rows and bills.
				if ("bd_supplier".equals(keeperType) && keeper != null) {
					supplierIdSet.add(keeper.getPkValue());
				}
			}
		}

		// With no supplier keepers anywhere in the batch, no query runs and the map is left as it
		// was.
		if (!supplierIdSet.isEmpty()) {
			// 供应商是否支持‘关联内部公司’，当前供应商是否为内部供应商
			DynamicObjectCollection supplierList = QueryServiceHelper.query("bd_supplier", "id, chkisinternalcompany",
			         new QFilter[] { new QFilter("id", "in", supplierIdSet.toArray()) });
			for (DynamicObject supplier : supplierList) {
				// Keys come from the query's id column, so the lookup in checkOemOrg relies on the
				// keeper's pk value comparing equal to them.
				supportChkIsInternalCompanyMap.put(supplier.get("id"), supplier.getBoolean("chkisinternalcompany"));
			}
		}
	}

	/**
	 * 单据体是否存在
	 * 
	 * @param entity
	 */
	private void checkEntry(ExtendedDataEntity entity) {
		// 判空
		DynamicObject bill = entity.getDataEntity();
		DynamicObjectCollection adjCol = bill.getDynamicObjectCollection("billentry");

		if (adjCol == null || adjCol.size() == 0) {
			return;
		}

		// 校验关联内部公司供应商
		checkOemOrg(entity, adjCol);
	}

	/**
	 * 校验关联内部公司供应商
	 * 
	 * @param entity
	 * @param adjCol
	 */
	private void checkOemOrg(ExtendedDataEntity entity, DynamicObjectCollection adjCol) {
		for (int i = 0; i < adjCol.size(); i++) {
			DynamicObject entryRow = adjCol.get(i);
			String srcBillEntity = entryRow.getString("srcbillentity");
			String keeperType = entryRow.getString("keepertype");
			DynamicObject keeper = entryRow.getDynamicObject("keeper");
			// A row is checked only when its source entity is one of the two outsourcing stock
			// entities, its keeper type is supplier and that supplier's cached flag is true.
			DynamicObject oemOrg = entryRow.getDynamicObject("oemorg");
			// 自制件委外业务时，存在来源单 且 存货供应商为关联内部公司的供应商
			if (("om_mftstock".equals(srcBillEntity) || "pom_mftstock".equals(srcBillEntity))
					&& "bd_supplier".equals(keeperType)
					&& keeper != null && supportChkIsInternalCompanyMap.get(keeper.getPkValue())) {
				// 受托库存组织必填
				if (oemOrg == null) {
					// The row's seq field fills the {0} placeholder of the message.
					Integer seq = entryRow.getInt("seq");
					String msg = ResManager
							.loadKDString("物料明细第{0}行为内部受托生产业务，请填写“受托库存组织”。", 
									"IM-W-385714", "scmc-im-opplugin", new Object[] { seq });
					this.addErrorMessage(entity, msg);
				}
			}
		}
	}
}
