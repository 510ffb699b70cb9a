// Stand-in for the costing app (not the real one): whether opening bills were already taken into
// costing. A bill was when a cost record (cal_costrecord) names it in "bizbillid".
package host.service.cal;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class InitBillCheckService {
    /** Bill id to the reason it may not be unaudited, for the ids (bills and rows) that have cost records. */
    public Map<Long, String> InitBillUnauditCheck(Collection<?> ids) {
        Set<Object> wanted = new HashSet<>();
        for (Object id : ids) {
            wanted.add(Store.normalizeId(id));
        }
        Map<Long, String> out = new HashMap<>();
        for (DynamicObject rec : Store.get().all("cal_costrecord")) {
            long billId = rec.getLong("bizbillid");
            if (wanted.contains(billId)) {
                out.put(billId, "单据已生成存货核算成本记录“" + rec.getString("billno") + "”，不能反审核。");
            }
        }
        return out;
    }
}
