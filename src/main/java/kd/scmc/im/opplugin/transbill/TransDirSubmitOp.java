/*
 * Checks and initialises direct transfer bills on submit. It adds a required-location validator
 * for the out warehouse and, before the transaction, checks each entry row. A row with a blank
 * inbound lot is rejected when its material is lot-managed. Lot numbers are then trimmed, and the
 * return and outsourcing quantities are seeded from qty. For transtype "B" the lot flag is taken
 * from the material inventory info of the bill's org, prefetched per org by cacheMaterialInfo
 * through getMaterialInfoByOrgId and keyed by org id text joined with material master id.
 */
package kd.scmc.im.opplugin.transbill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.im.validator.general.LocationMustInputValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨直发单提交校验插件
 */
public class TransDirSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);

		// Checks outlocation against outwarehouse before the operation runs.
		args.getValidators().add(new LocationMustInputValidator("outwarehouse", "outlocation"));
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Fields read or written by the row checks and quantity seeding in
		// beforeExecuteOperationTransaction.
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("outdept");
		e.getFieldKeys().add("outoperatorgroup");
		e.getFieldKeys().add("outoperator");
		e.getFieldKeys().add("warehouse");
		e.getFieldKeys().add("location");
		e.getFieldKeys().add("inlotnumber");
		e.getFieldKeys().add("inlot");
		e.getFieldKeys().add("outwarehouse");
		e.getFieldKeys().add("outlocation");
		e.getFieldKeys().add("lotnumber");
		e.getFieldKeys().add("inlotnumber");

		e.getFieldKeys().add("returnqty");
		e.getFieldKeys().add("returnbaseqty");
		e.getFieldKeys().add("remainreturnqty");
		e.getFieldKeys().add("remainreturnbaseqty");
		e.getFieldKeys().add("ecostcenter");
		e.getFieldKeys().add("inecostcenter");
		e.getFieldKeys().add("unoeminqty");
		e.getFieldKeys().add("unoeminbaseqty");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		// Prefetched before the loop, so inventory info costs one query per org rather than one
		// per row.
		Map<String, DynamicObject> orgByMaterialInfoMap = cacheMaterialInfo(e.getValidExtDataEntities());
		for (ExtendedDataEntity extEntity : e.getValidExtDataEntities()) {
			DynamicObject entity = extEntity.getDataEntity();
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
			String transType = entity.getString("transtype");
			DynamicObject org = entity.getDynamicObject("org");
			BigDecimal baseQty = null;
			BigDecimal qty = null;
			for (DynamicObject row : entry) {
				String inLotNumber = row.getString("inlotnumber");
				DynamicObject materialInfo = row.getDynamicObject("material");

				if (StringUtils.isBlank(inLotNumber)) {
					if ("B".equals(transType)) {
						// Key example: org id 100 and master id 2005 give "1002005", matching the
						// keys built in getMaterialInfoByOrgId.
						String key = org.getPkValue().toString() + materialInfo.getLong("masterid.id");
						materialInfo = orgByMaterialInfoMap.get(key);
					}
					// A missing inventory record counts as lot-enabled, so a transtype "B" row
					// with no matching info is rejected too; the message carries the row's seq. A
					// non-"B" row with a blank inbound lot passes only if its own material has
					// enablelot false.
					if (materialInfo == null || materialInfo.getBoolean("enablelot")) {
						throw new KDBizException(
								String.format(
										ResManager.loadKDString("请填写“物料明细”第%s行“调入批号”。", "TransDirSubmitOp_2", "scmc-im-opplugin",
												new Object[0]),
										row.getInt("seq")));
					}
				}

				// 物料启用批号时，规范批号与调入批号中的空白
				lotNumValidator(row);

				// Reassigned per row even though declared outside the loop.
				qty = row.getBigDecimal("qty");
				baseQty = row.getBigDecimal("baseqty");
				
				//【可退货数量】=数量，【可退物料基本单位数量】=基本单位数量
				row.set("returnqty", BigDecimal.ZERO);
				row.set("returnbaseqty", BigDecimal.ZERO);
				row.set("remainreturnqty", qty);
				row.set("remainreturnbaseqty", baseQty);
				// unoeminqty starts at the full quantity, and the unaudit plugin zeroes it again.
				row.set("unoeminqty", qty);
				row.set("unoeminbaseqty", baseQty);

			}

		}

	}

	/**
	 * 缓存物料明细中调入批号为空的物料库存信息，键为组织id + 物料id
	 * 
	 * @param validExtDataEntities
	 * @return
	 */
	private Map<String, DynamicObject> cacheMaterialInfo(List<ExtendedDataEntity> validExtDataEntities) {
		// Material master ids are gathered only from transtype "B" bills with a blank inbound lot
		// and grouped by org, then queried once per org. An org with no records adds nothing, so
		// its lookups return null.
		Map<String, DynamicObject> orgByMaterialInfoMap = new HashMap<String, DynamicObject>(16);
		Map<Long, Set<Long>> orgMatIdMap = new HashMap<>();
		for (ExtendedDataEntity extEntity : validExtDataEntities) {
			DynamicObject entity = extEntity.getDataEntity();
			DynamicObjectCollection entry = entity.getDynamicObjectCollection("billentry");
			String transType = entity.getString("transtype");
			DynamicObject org = entity.getDynamicObject("org");
			long orgId = org.getLong("id");

			// 调拨类型为B且调入批号为空时，收集物料id
			for (DynamicObject row : entry) {
				String inLotNumber = row.getString("inlotnumber");
				DynamicObject materialInfo = row.getDynamicObject("material");
				if (StringUtils.isBlank(inLotNumber) && "B".equals(transType)) {
					// Bills in the same org share one set, and a material repeated across rows is
					// kept once.
					Set<Long> matIds = orgMatIdMap.get(orgId);
					if (matIds == null) {
						matIds = new HashSet<>(16);
						orgMatIdMap.put(orgId, matIds);
					}
					matIds.add(materialInfo.getLong("masterid.id"));
				}
			}
		}

		for (Map.Entry<Long, Set<Long>> orgMatIdEntry : orgMatIdMap.entrySet()) {
			Long orgId = orgMatIdEntry.getKey();
			Set<Long> matIds = orgMatIdEntry.getValue();
			Map<String, DynamicObject> orgMatInfo = getMaterialInfoByOrgId(orgId, matIds);
			if (orgMatInfo != null) {
				orgByMaterialInfoMap.putAll(orgMatInfo);
			}
		}

		return orgByMaterialInfoMap;
	}

	/**
	 * Loads inventory records visible to the org through the base data filter. Returns null when
	 * none match. When several records share a material, the first is kept unless a later one has
	 * ctrlstrategy "7", which replaces it. For strategies [5, 7, 7], the third record wins; for
	 * [5, 6], the first.
	 */
	private Map<String, DynamicObject> getMaterialInfoByOrgId(Long orgId, Set<Long> matIds) {
		Map<String, DynamicObject> orgMatInfo = new HashMap<String, DynamicObject>(matIds.size());
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
		DynamicObject[] materialinventorys = BusinessDataServiceHelper.load("bd_materialinventoryinfo",
				"enablelot,ctrlstrategy,masterid",
				new QFilter[] { new QFilter("masterid.id", "in", matIds), baseDataFilter });
		if (materialinventorys == null || materialinventorys.length == 0) {
			return null;
		}
		String privateCtrlStrategy = "7";
		for (DynamicObject materialinv : materialinventorys) {
			Long matId = materialinv.getLong("masterid.id");
			String ctrlStrategy = materialinv.getString("ctrlstrategy");
			String key = orgId.toString() + matId.toString();
			DynamicObject matInfo = orgMatInfo.get(key);
			if (matInfo == null) {
				orgMatInfo.put(key, materialinv);
			} else if (privateCtrlStrategy.equals(ctrlStrategy)) {
				orgMatInfo.put(key, materialinv);
			}
		}
		return orgMatInfo;
	}

	/**
	 * 物料启用批号时，将全角空格替换为半角空格并去除首尾空白后回写批号或调入批号
	 * 
	 * @param row
	 */
	private void lotNumValidator(DynamicObject row) {
		String lotNum = row.getString("lotnumber");
		String inlotNum = row.getString("inlotnumber");
		if (row.getBoolean("material.enablelot")) {
			lotNum = lotNum.replaceAll("\u3000", " ").trim();
			inlotNum = inlotNum.replaceAll("\u3000", " ").trim();
			// Only one field is written back: lotnumber when it is non-empty after trimming,
			// otherwise inlotnumber if that is non-empty.
			if (!StringUtils.isEmpty(lotNum)) {
				row.set("lotnumber", lotNum);
			} else if (!StringUtils.isEmpty(inlotNum)) {
				row.set("inlotnumber", inlotNum);
			}
		}
	}
}
