// Stand-in for the reservation app (not the real one): reservations of bill rows, as records of
// "mps_reserverecord" (billentity, billentryid, baseqty, status "A" reserved / "B" released).
package host.service.mscommon;

import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class MpsReserveService {
    /**
     * A row close ("rowclose") releases the rows' reservations, an undone close ("rowunclose")
     * takes them again. The records changed are the result's successful ids.
     */
    public static OperationResult doReleaseReserveByEntryIds(String formId, String operateKey, String action,
            Set<Long> entryIds) {
        OperationResult result = new OperationResult();
        String from = "rowunclose".equals(action) ? "B" : "A";
        String to = "rowunclose".equals(action) ? "A" : "B";
        for (DynamicObject r : Store.get().all("mps_reserverecord")) {
            if (formId.equals(r.getString("billentity")) && entryIds.contains(r.getLong("billentryid"))
                    && from.equals(r.getString("status"))) {
                r.set("status", to);
                result.getSuccessPkIds().add(r.getPkValue());
            }
        }
        return result;
    }
}
