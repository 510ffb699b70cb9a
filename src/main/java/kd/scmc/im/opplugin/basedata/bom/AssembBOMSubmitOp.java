/*
 * Adds AssembBOMValidator to the validators of the assembly BOM submit operation, using the same
 * validator as the save operation.
 */
package kd.scmc.im.opplugin.basedata.bom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scmc.im.validator.basedata.bom.AssembBOMValidator;

/**
 * 组装bom提交校验插件
 */
public class AssembBOMSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Added after the base validators, so failures from either set are reported together.
		e.addValidator(new AssembBOMValidator());
	}
}
