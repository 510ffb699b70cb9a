/*
 * Adds AssembBOMValidator to the validators of the assembly BOM save operation, after whatever the
 * base class registers, so the validator checks each BOM before saving.
 */
package kd.scmc.im.opplugin.basedata.bom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.basedata.bom.AssembBOMValidator;

/**
 * 组装BOM保存插件
 */
public class AssembBOMSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// A new validator instance is created for each operation run.
		e.addValidator(new AssembBOMValidator());
	}

}
