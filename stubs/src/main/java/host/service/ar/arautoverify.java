// Stand-in for the receivables app (not the real one): automatic verifications of out-bills, as
// records of "ar_verifyrecord" (billid: the out-bill). Reversing one deletes its records.
package host.service.ar;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class arautoverify {
    public static void unAutoVerify(Object[] billIds, boolean flag) {
        for (DynamicObject r : Store.get().all("ar_verifyrecord")) {
            for (Object id : billIds) {
                if (id != null && Store.normalizeId(id).equals(r.getLong("billid"))) {
                    Store.get().delete("ar_verifyrecord", r.getPkValue());
                }
            }
        }
    }
}
