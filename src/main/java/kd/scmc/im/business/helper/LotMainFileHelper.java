/*
 * Links bill rows to lot records. matchBillLotId gathers the lot numbers on billentry rows and
 * their afterentity rows, loads the bd_lot records with those numbers in one query, and indexes
 * them by number plus material id. It then sets lot or lot1 on each row whose material has lot
 * enabled. isUseLotMainFile reads the uselotmainfile supply chain parameter through
 * SupplyChainParameterHelper.
 */
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批号主档帮助类
 */
public class LotMainFileHelper {

    /** 批号主档 */
    private static final String LOT_ENTITY = "bd_lot";

    /** 供应链参数：启用批号主档 */
    private static final String USE_LOT_MAIN_FILE = "uselotmainfile";

    private LotMainFileHelper() {
    }

    /**
     * 是否启用批号主档
     */
    public static boolean isUseLotMainFile() {
        return SupplyChainParameterHelper.getEnableScmParam(USE_LOT_MAIN_FILE);
    }

    /**
     * 按批号和物料匹配单据行的批号主档：物料明细（lotnumber -> lot），及转换后分录（lotnumber1 -> lot1）
     * <p>
     * Rows whose material is lot-managed get the lot record of their material's master with that
     * number, or none when there is no such record. Other rows are left as they are.
     *
     * @param bills 单据
     * @param opKey 匹配批号的操作
     */
    public static void matchBillLotId(DynamicObject[] bills, String opKey) {
        Set<String> lotNumbers = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                lotNumbers.add(entry.getString("lotnumber"));
                for (DynamicObject afterEntry : getAfterEntries(entry)) {
                    lotNumbers.add(afterEntry.getString("lotnumber1"));
                }
            }
        }
        // Empty lot numbers are dropped so they do not widen the query; if none remain, nothing is
        // queried and no row changes.
        lotNumbers.remove("");
        if (lotNumbers.isEmpty()) {
            return;
        }
        // 批号编码_物料主数据id -> 批号主档
        Map<String, DynamicObject> lots = new HashMap<>(16);
        for (DynamicObject lot : BusinessDataServiceHelper.load(LOT_ENTITY, "id,number,material",
                new QFilter[] {new QFilter("number", "in", lotNumbers)})) {
            // Key is number, underscore, material id, e.g. "L001_100001"; a second lot with the
            // same key replaces the first.
            lots.put(lot.getString("number") + "_" + lot.getLong("material.id"), lot);
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                matchLot(entry, "material", "lotnumber", "lot", lots);
                for (DynamicObject afterEntry : getAfterEntries(entry)) {
                    matchLot(afterEntry, "material1", "lotnumber1", "lot1", lots);
                }
            }
        }
    }

    /**
     * A row type without afterentity gives an empty collection, so the loops treat it as having no
     * sub rows.
     */
    private static DynamicObjectCollection getAfterEntries(DynamicObject entry) {
        return entry.containsProperty("afterentity") ? entry.getDynamicObjectCollection("afterentity")
                : new DynamicObjectCollection();
    }

    private static void matchLot(DynamicObject row, String materialKey, String lotNumberKey, String lotKey,
            Map<String, DynamicObject> lots) {
        DynamicObject material = row.getDynamicObject(materialKey);
        // Rows with no material, or whose material has lot disabled, keep whatever lot they had.
        if (material == null || !material.getBoolean("enablelot")) {
            return;
        }
        // The master record is used when masterid is set, otherwise the material itself, so the
        // key's id matches the material id stored on the lot.
        DynamicObject master = material.getDynamicObject("masterid") == null ? material
                : material.getDynamicObject("masterid");
        // A missing record sets the lot to null, clearing any earlier value on that row.
        row.set(lotKey, lots.get(row.getString(lotNumberKey) + "_" + master.getPkValue()));
    }
}
