// Stand-in for the settlement app (not the real one): its SettleBillService, reached through
// DispatchServiceHelper. Actual pricing of virtual bills: each entry row needs an inner settlement
// price for its material among the app's price records ("ism_settleprice": material, price).
package host.service.ism;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class SettleBillService {

    /** Per bill id, the reasons it cannot be priced; bills that can be priced are not in the map. */
    public Map<Long, Set<String>> handleBillActualPrcing(String entity, Set<Long> billIds) {
        Map<Long, Set<String>> failed = new LinkedHashMap<>();
        for (Long id : billIds) {
            Set<String> reasons = new LinkedHashSet<>();
            DynamicObject bill = Store.get().find(entity, id);
            if (bill == null) {
                reasons.add("the bill is not saved");
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                    if (!hasPrice(row.get("material"))) {
                        DynamicObject material = row.getDynamicObject("material");
                        reasons.add("row " + row.getInt("seq") + ": no settlement price for material "
                                + (material == null ? "(none)" : material.getString("number")));
                    }
                }
            }
            if (!reasons.isEmpty()) {
                failed.put(id, reasons);
            }
        }
        return failed;
    }

    private static boolean hasPrice(Object material) {
        for (DynamicObject price : Store.get().all("ism_settleprice")) {
            if (material != null && Query.same(price.get("material"), material)) {
                return true;
            }
        }
        return false;
    }
}
