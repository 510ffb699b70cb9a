/*
 * Operation plugin for opening the auxiliary-property midway table. It asks for each material
 * entry and that entry's material to be loaded. It then registers four validators, each built with
 * the argument true, which check the bills before the operation goes on.
 */
package kd.scmc.im.opplugin.midwayauxpty;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.validator.midwaylot.NegativeCheckValidator;
import kd.scmc.im.validator.midwaylot.NotVerifyBillCheckValidator;
import kd.scmc.im.validator.midwaylot.SnOccupyBillCheckValidator;
import kd.scmc.im.validator.midwaylot.UpdateInvBillCheckValidator;

/**
 * @description 辅助属性中间表开启维度
 *
 */
public class MidwayOpenAuxptyQueryBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // The entry collection is requested together with the nested material field, so the
        // validators can reach the material on each row.
        fieldKeys.add("materialentryentity");
        fieldKeys.add("materialentryentity.material");// 分录上的物料
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // These are the same four validator types that the lot plugin registers. Only the true
        // constructor argument differs, and what that argument changes is decided inside the
        // validators.
        e.addValidator(new UpdateInvBillCheckValidator(true));
        e.addValidator(new SnOccupyBillCheckValidator(true));
        e.addValidator(new NegativeCheckValidator(true));// 不允许负库存操作校验
        e.addValidator(new NotVerifyBillCheckValidator(true));// 非校验中单据校验（中间表的）
    }
}
