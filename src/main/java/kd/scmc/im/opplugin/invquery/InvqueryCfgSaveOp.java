/*
 * Loads the dealtype, actionid, pluginname, requiretypekey and returntype fields onto the
 * operation's entities and registers InvqueryCfgSaveValidator as the validator for this operation.
 */
package kd.scmc.im.opplugin.invquery;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scmc.im.validator.invquery.InvqueryCfgSaveValidator;

public class InvqueryCfgSaveOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("dealtype");
        e.getFieldKeys().add("actionid");
        e.getFieldKeys().add("pluginname");
        e.getFieldKeys().add("requiretypekey");
        e.getFieldKeys().add("returntype");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvqueryCfgSaveValidator());
    }

}
