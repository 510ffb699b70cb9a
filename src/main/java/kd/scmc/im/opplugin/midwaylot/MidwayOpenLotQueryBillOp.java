/*
 * Operation plugin for opening the lot and shelf-life midway table. It requests each entry's
 * material, inventory organization and the current, to-open and to-cancel lot and shelf-life
 * flags. It then registers the same four validators as the auxiliary-property plugin, built with
 * their no-argument constructors.
 */
package kd.scmc.im.opplugin.midwaylot;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.validator.midwaylot.NegativeCheckValidator;
import kd.scmc.im.validator.midwaylot.NotVerifyBillCheckValidator;
import kd.scmc.im.validator.midwaylot.SnOccupyBillCheckValidator;
import kd.scmc.im.validator.midwaylot.UpdateInvBillCheckValidator;

public class MidwayOpenLotQueryBillOp extends AbstractOperationServicePlugIn{
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The fields added here are requested for loading with the bills handed to this operation,
        // so the validators can read these entry flags from the data entities.
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.materialinfo");  //物料信息标识
        fieldKeys.add("entryentity.org"); //库存组织
        fieldKeys.add("entryentity.enablelot");  //批号管理
        fieldKeys.add("entryentity.og_enablelot"); //开启批号管理
        fieldKeys.add("entryentity.enableshelf");  //保质期管理
        fieldKeys.add("entryentity.og_enableshelf");  //开启保质期管理
        fieldKeys.add("entryentity.un_enablelot");  //取消批号管理
        fieldKeys.add("entryentity.un_enableshelf"); //取消保质期管理
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The no-argument constructors used here are the only difference from the
        // auxiliary-property plugin's validator list.
        e.addValidator(new UpdateInvBillCheckValidator());
        e.addValidator(new SnOccupyBillCheckValidator());
        e.addValidator(new NegativeCheckValidator());// 不允许负库存操作校验
        e.addValidator(new NotVerifyBillCheckValidator());// 非校验中单据校验（中间表的）

    }

}
