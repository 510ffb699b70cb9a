// Stand-in for the base-data app (not the real one): lot-number master data. Saving a bill's lot
// numbers makes the lot records (bd_lot) its lot-managed rows need and that are not stored yet.
package kd.bd.sbd.business.helper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class LotHelper {
    public static void saveLotNumber(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            DynamicObject material = row.getDynamicObject("material");
            String number = row.getString("lotnumber").trim();
            if (material == null || number.isEmpty() || !material.getBoolean("enablelot")) {
                continue;
            }
            DynamicObject master = material.getDynamicObject("masterid") == null ? material
                    : material.getDynamicObject("masterid");
            boolean stored = false;
            for (DynamicObject lot : Store.get().all("bd_lot")) {
                DynamicObject lotMaterial = lot.getDynamicObject("material");
                stored |= number.equals(lot.getString("number")) && lotMaterial != null
                        && master.getPkValue().equals(lotMaterial.getPkValue());
            }
            if (stored) {
                continue;
            }
            DynamicObject lot = Store.get().newObject("bd_lot");
            lot.set("number", number);
            lot.set("material", master);
            lot.set("createorg", bill.get("org"));
            lot.set("producedate", row.get("producedate"));
            lot.set("expirydate", row.get("expirydate"));
            lot.set("status", "C");
            Store.get().save(lot);
            Store.get().record("LotHelper.saveLotNumber " + bill + ": new bd_lot " + number + " of " + master);
        }
    }
}
