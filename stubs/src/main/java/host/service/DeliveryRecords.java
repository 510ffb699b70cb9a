// Stand-in for the channel apps (not the real ones): their delivery records of sales out-bills
// (saloutbillid, signed). Unaudit of the out-bills deletes them; a signed one stops it.
package host.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class DeliveryRecords {
    private DeliveryRecords() {
    }

    /** {result: false, msg, billIds} when a record of the bills is signed; else they are deleted. */
    public static Map<Object, Object> deleteForUnaudit(String entity, List<Long> billIds) {
        List<DynamicObject> records = new ArrayList<>();
        List<Object> signed = new ArrayList<>();
        for (DynamicObject r : Store.get().all(entity)) {
            if (billIds.contains(r.getLong("saloutbillid"))) {
                records.add(r);
                if (r.getBoolean("signed") && !signed.contains(r.getLong("saloutbillid"))) {
                    signed.add(r.getLong("saloutbillid"));
                }
            }
        }
        Map<Object, Object> result = new HashMap<>();
        result.put("result", signed.isEmpty());
        if (!signed.isEmpty()) {
            result.put("msg", "发货记录已签收");
            result.put("billIds", signed.toArray());
            return result;
        }
        for (DynamicObject r : records) {
            Store.get().delete(entity, r.getPkValue());
        }
        return result;
    }
}
