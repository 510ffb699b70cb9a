/*
 * Keeps each entry's materialmasterid in step with the master record of its material during an
 * operation. onPreparePropertys makes the entry, sub-entry and material fields load;
 * beforeExecuteOperationTransaction then walks every bill's entries, and for adjust, disassembly
 * and assembly bills also their afterentity sub-entries.
 */
package kd.scmc.im.opplugin.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 单据分录的物料和物料主数据同步
 */
public class SyncMaterialMasterIdOp extends AbstractOperationServicePlugIn {

	private static final String AFTER_BILL_ENTRY = "afterentity";
	private static final String AFTER_MATERIAL = "material1";
	private static final String AFTER_MATERIAL_MASTER_ID = "materialmasterid1";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("materialmasterid");
		e.getFieldKeys().add(AFTER_BILL_ENTRY);
		e.getFieldKeys().add(AFTER_MATERIAL);
		e.getFieldKeys().add(AFTER_MATERIAL_MASTER_ID);		
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length == 0){
			return;
		}

		// The form name is read from the first bill and applied to every bill in the batch.
		String billName = dataEntities[0].getDynamicObjectType().getName();
		for (DynamicObject entity : dataEntities) {
			setMaterialMasterId(entity, billName);
		}
	}

	/**
	 *  给分录物料主数据赋值
	 *
	 * @param bill 单据
	 * @param billName 何种单据
	 */
	private void setMaterialMasterId(DynamicObject bill, String billName) {
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
		if (billEntry == null || billEntry.isEmpty()) {
			return;
		}

		for (DynamicObject entry : billEntry) {
			DynamicObject materialInfo = entry.getDynamicObject("material");
			Object oldMaterial = entry.get("materialmasterid");
			// The master is written when the field is empty or holds a record whose key differs
			// from the material master's key; a matching master is left as it is.
			if (materialInfo != null) {
				DynamicObject material = materialInfo.getDynamicObject("masterid");
				if (oldMaterial == null || (oldMaterial instanceof DynamicObject && !((DynamicObject) oldMaterial).getPkValue().equals(material.getPkValue()))) {
					entry.set("materialmasterid", material);
				}
			}

			// 带调整后子分录的单据
			if ("im_adjustbill".equals(billName) || "im_disassemblebill".equals(billName)
					|| "im_assembbill".equals(billName)) {

				// A sub-entry is skipped when its field already holds the same master or holds a
				// value that is not a record; otherwise the master's id is written as a Long.
				DynamicObjectCollection subEntrys = entry
						.getDynamicObjectCollection(AFTER_BILL_ENTRY);
				if (subEntrys == null || subEntrys.isEmpty()) {
					continue;
				}

				for (DynamicObject subEntry : subEntrys) {
					DynamicObject materialInfo1 = subEntry.getDynamicObject(AFTER_MATERIAL);
					Object oldMaterial1 = subEntry.get(AFTER_MATERIAL_MASTER_ID);
					if (materialInfo1 != null) {
						DynamicObject material = materialInfo1.getDynamicObject("masterid");
						if (oldMaterial1 != null && ((!(oldMaterial1 instanceof DynamicObject))
								|| ((DynamicObject) oldMaterial1).getPkValue().equals(material.getPkValue()))) {
							continue;
						}
						Long masterId = material.getLong("id");
						subEntry.set(AFTER_MATERIAL_MASTER_ID,masterId);
					}
				
				}
			}
		}
	}

}
