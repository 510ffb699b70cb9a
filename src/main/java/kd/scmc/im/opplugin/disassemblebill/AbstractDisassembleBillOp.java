package kd.scmc.im.opplugin.disassemblebill;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 拆卸单操作插件基类
 */
public abstract class AbstractDisassembleBillOp extends AbstractOperationServicePlugIn {

    /**
     * Loads the disassembly fields the operations read and write: the before rows (billentry) and
     * the after rows (afterentity, suffix 1), and the last-update stamp.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("lastupdateuser");
        keys.add("lastupdatetime");
        // 拆卸前
        keys.add("billentry.seq");
        keys.add("material");
        keys.add("warehouse");
        keys.add("location");
        keys.add("lotnumber");
        keys.add("qty");
        // 拆卸后
        keys.add("billentry.afterentity.seq");
        keys.add("material1");
        keys.add("warehouse1");
        keys.add("location1");
        keys.add("lotnumber1");
        keys.add("qty1");
        keys.add("costshareratio");
    }
}
