/*
 * Checks, for rows flagged as logistics bills, that the outgoing warehouse appears among the
 * supplier warehouses of an enabled settlement relation for the row's owners. checkSupWareHouse
 * collects outgoing and incoming owner ids from such rows across the batch, queries
 * ism_settlerelations once and turns the qualifying detail lines into string keys.
 * validateSupWarehouse then builds a key of the same shape for each row and reports rows whose key
 * is absent. Both passes must put the fields in the same order.
 */
package kd.scmc.im.validator.transbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 物流单据行校验调出仓库是否存在于结算关系的供应商仓库中，不存在则提示
 * 
 */
public class TransDirSupWhValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> props = super.preparePropertys();
		props.add("billentry.logisticsbill");
		props.add("billentry.outwarehouse");
		props.add("billentry.ownertype");
		props.add("billentry.owner");
		props.add("billentry.outownertype");
		props.add("billentry.outowner");
		props.add("outorg");
		return props;
	}

	@Override
	public void validate() {
		// 校验结算关系是否存在
		checkSupWareHouse();
	}

	/**
	 * 校验结算关系是否存在
	 */
	private void checkSupWareHouse() {
		// Keys have the form supplier_owner_supplierwarehouseorg_supplierwarehouse. Every stored
		// value is true, so the map acts as a set.
		Map<String, Boolean> supWareHouseMap = new HashMap<>(16);
		// 调出货主
		Set<Long> supOrgIds = new HashSet<>(16);
		// 调入货主
		Set<Long> demandOrgIds = new HashSet<>(16);
		// 匹配结算维度
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject data = entity.getDataEntity();
			DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
			for (DynamicObject entry : billentrys) {
				// 是否物流单据
				boolean isLogisticsBill = entry.getBoolean("logisticsbill");
				if (isLogisticsBill) {
					long outOwnerId = entry.getLong("outowner_id");
					long ownerId = entry.getLong("owner_id");
					// A row with either owner id at 0 is left out. The two ids go into separate
					// sets, so the query matches any pairing of collected owners, not only the
					// pairs found on the same row.
					if (outOwnerId == 0 || ownerId == 0) {
						continue;
					}
					supOrgIds.add(outOwnerId);
					demandOrgIds.add(ownerId);
				}
			}
		}

		// If no row qualifies, nothing runs and no query is made.
		if(supOrgIds.isEmpty()) {
			return;
		}
		
		// 查询结算关系
		QFilter filter = new QFilter("settleorg", "in", supOrgIds);
		filter.and("owner", "in", demandOrgIds);
		filter.and("enable", "=", true);
		// try-with-resources closes the DataSet after its rows are read, even if reading throws.
		try (DataSet datas = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ism_settlerelations",
				"settleorg,owner,settlerelationdetail.supplier as supplier ,settlerelationdetail.supplierwarehouseorg as supplierwarehouseorg,settlerelationdetail.supplierwarehouse as supplierwarehouse",
				filter.toArray(), null)) {
			for (Row row : datas) {
				Long settleOrg = row.getLong("settleorg");
				Long owner = row.getLong("owner");
				Long supId = row.getLong("supplier");
				Long supWarehouseId = row.getLong("supplierwarehouse");
				Long supOrgId = row.getLong("supplierwarehouseorg");
				// Only detail lines whose supplier equals the relation's settlement organization
				// are kept; other lines add no key.
				if (settleOrg.equals(supId)) {
					StringBuilder sb = new StringBuilder();
					sb.append(supId).append("_").append(owner).append("_").append(supOrgId).append("_")
							.append(supWarehouseId);
					supWareHouseMap.put(sb.toString(), true);
				}
			}
		}

		// 校验供应商仓库
		validateSupWarehouse(supWareHouseMap);
	}

	private void validateSupWarehouse(Map<String, Boolean> supWareHouseMap) {
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject data = entity.getDataEntity();
			DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
			// The header's outgoing organization takes the third position of the key, where it is
			// matched against the detail's supplier warehouse organization.
			long orgId = data.getLong("outorg_id");
			for (DynamicObject entry : billentrys) {
				// 是否物流单据
				boolean isLogisticsBill = entry.getBoolean("logisticsbill");
				if (isLogisticsBill) {
					// 调出货主
					long outOwnerId = entry.getLong("outowner_id");
					// 调入货主
					long ownerId = entry.getLong("owner_id");
					DynamicObject outWareHouse = entry.getDynamicObject("outwarehouse");
					// Rows without an outgoing warehouse or with an owner id of 0 are not checked,
					// as they are left out of the query.
					if (outWareHouse != null && outOwnerId != 0 && ownerId != 0) {
						// Example: outgoing owner 10, incoming owner 20, outorg 30 and warehouse
						// 40 give "10_20_30_40". That row passes only if a kept detail line had
						// supplier 10, owner 20, warehouse organization 30 and warehouse 40.
						StringBuilder sb = new StringBuilder();
						sb.append(outOwnerId).append("_").append(ownerId).append("_").append(orgId).append("_")
								.append(outWareHouse.getPkValue());
						// A missing key defaults to false, so the row is reported with its seq and
						// the warehouse's name.
						if (!supWareHouseMap.getOrDefault(sb.toString(), false)) {
							this.addErrorMessage(entity,
									ResManager.loadKDString("第{0}行物料，调出仓库“{1}”在结算路径中不存在，请检查。", "IM-W-318668", "scmc-im-opplugin",
											new Object[] { entry.getInt("seq"), outWareHouse.getString("name") }));
						}
					}
				}
			}
		}
	}
}
