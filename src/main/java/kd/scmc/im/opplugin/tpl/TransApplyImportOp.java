/*
 * On import of a transfer application, sets each entry's transfer-in and transfer-out quantities
 * to 0 and its remaining transfer-out quantity to the requested quantity, in both the bill unit
 * and the base unit.
 */
package kd.scmc.im.opplugin.tpl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;

/**
 * 调拨申请单导入，初始化调入调出数量
 */
public class TransApplyImportOp extends BillTplImportOp{

    @Override
    protected void initBill2Qty(Map<String, Object> data, List<Map<String, Object>> listData, ImportLogger logger) {
        super.initBill2Qty(data, listData, logger);
        if (listData == null) {
            return;
        }
        for (Map<String, Object> entry : listData){
            // For qty 10 and baseqty 20, remaintransoutqty becomes 10 and remaintransoutbaseqty
            // 20, while the four transferred quantities start at 0.
            BigDecimal qty = convert2BigDecimal(entry.get("qty"));
            BigDecimal baseqty = convert2BigDecimal(entry.get("baseqty"));
            //调入数量初始化为0
            entry.put("transinqty", 0);
            entry.put("transinbaseqty", 0);

            //调出数量初始化为0
            entry.put("transoutqty", 0);
            entry.put("transoutbaseqty", 0);
            //剩余调出数量等于调拨数量
            entry.put("remaintransoutqty", qty);
            entry.put("remaintransoutbaseqty", baseqty);
        }
    }
}
