// Stand-in for the master-data app's service (not the real one): the invoice business type of an
// invoice category, from the "bd_invoicebiztype" records (their "invoicecategory").
package host.service.msbd;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class CommonHelperService {
    /** The first invoice business type of the category, or null. */
    public static DynamicObject getInvoiceBizType(Long invoiceCategoryId, String appId) {
        for (DynamicObject type : Store.get().all("bd_invoicebiztype")) {
            if (invoiceCategoryId != null && type.getLong("invoicecategory") == invoiceCategoryId) {
                return type;
            }
        }
        return null;
    }
}
