/*
 * For imported bills with no upstream, sets remaining quantity fields on each billentry row to
 * that row's qty and baseqty; purchase receipts get the return and unverified pairs, and sales
 * outbound also gets the join-price pair.
 */
package kd.scmc.im.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 无上游的单据（导入）赋下游反写用的剩余数量：按数量、基本数量全额未执行
 */
public class SetValueForBotpWBHelper {

    /**
     * In each pair the first field is set from qty and the second from baseqty: qty 10 and baseqty
     * 20 give remainreturnqty 10 and remainreturnbaseqty 20.
     */
    private static final String[][] PURIN_REMAIN_FIELDS = {
        {"remainreturnqty", "remainreturnbaseqty"},
        {"unverifyqty", "unverifybaseqty"}
    };

    private static final String[][] SALOUT_REMAIN_FIELDS = {
        {"remainreturnqty", "remainreturnbaseqty"},
        {"remainjoinpriceqty", "remainjoinpricebaseqty"},
        {"unverifyqty", "unverifybaseqty"}
    };

    public static void purInSetValueByImport(DynamicObject bill) {
        setRemainQty(bill, PURIN_REMAIN_FIELDS);
    }

    public static void salOutSetValueByImport(DynamicObject bill) {
        setRemainQty(bill, SALOUT_REMAIN_FIELDS);
    }

    private static void setRemainQty(DynamicObject bill, String[][] fields) {
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            for (String[] field : fields) {
                entry.set(field[0], entry.getBigDecimal("qty"));
                entry.set(field[1], entry.getBigDecimal("baseqty"));
            }
        }
    }
}
