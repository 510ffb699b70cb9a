/*
 * Keeps a fixed, read-only list of bill entity keys whose audit updates the inventory balance, and
 * derives from it a map from each manufacturing bill (prefix im_mdc_) to a bill type code. The
 * list is built once and shared by all callers, while the map is rebuilt on each call.
 */
package kd.scmc.im.consts;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 库存余额常量：更新库存余额的单据
 */
public class InvBalanceConst {

    /** 审核时更新库存余额的单据（初始库存单另行处理，不在其中） */
    private static final List<String> BAL_BILL_LIST = Collections.unmodifiableList(Arrays.asList(
            "im_purinbill", "im_saloutbill", "im_otherinbill", "im_otheroutbill", "im_productinbill",
            "im_materialreqoutbill", "im_osmaterialreqoutbill", "im_ospurinbill", "im_transdirbill",
            "im_transinbill", "im_transoutbill", "im_locationtransfer", "im_assembbill", "im_disassemblebill",
            "im_adjustbill", "im_invinspectbill",
            "im_mdc_mftproorder", "im_mdc_mftfeedorder", "im_mdc_mftreturnorder", "im_mdc_mftmanuinbill",
            "im_mdc_mftreturnbill", "im_mdc_omcmplinbill", "im_mdc_ominbill", "im_mdc_omfeedbill",
            "im_mdc_omoutbill", "im_mdc_omreturnbill"));

    /**
     * Static access only, so no instances are created.
     */
    private InvBalanceConst() {
    }

    /**
     * 更新库存余额的单据实体标识
     */
    public static Collection<String> getBalBillList() {
        // Returns the shared unmodifiable list itself, so add or remove calls on it throw
        // UnsupportedOperationException.
        return BAL_BILL_LIST;
    }

    /**
     * 制造（mdc）单据 -> 其单据类型编码，查询这些单据时按单据类型区分
     */
    public static Map<String, String> getMdcBillTypeMap() {
        // A new map on each call, so callers may change it without touching the list.
        Map<String, String> mdcBillTypeMap = new HashMap<>(16);
        for (String bill : BAL_BILL_LIST) {
            if (bill.startsWith("im_mdc_")) {
                // The code is the key plus a suffix: for example, im_mdc_ominbill maps to
                // im_mdc_ominbill_BT_S. Ten list entries carry the prefix.
                mdcBillTypeMap.put(bill, bill + "_BT_S");
            }
        }
        return mdcBillTypeMap;
    }
}
