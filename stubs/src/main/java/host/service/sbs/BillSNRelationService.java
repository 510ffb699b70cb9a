// Stand-in for the serial-number app (not the real one): its bill serial-number relation service,
// working on the store's sbs_billsnrelation records.
package host.service.sbs;

import java.util.Set;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BillSNRelationService {
    /** Deletes the relations of the bills whose entry is no longer one of the given (serial) entries. */
    public static void deleteSurplusRelation(String billType, Set<Object> billIds, Set<Object> entryIds) {
        QFilter filter = new QFilter("billtype", "=", billType).and("billid", "in", billIds);
        for (DynamicObject rel : Query.objects("sbs_billsnrelation", filter.toArray())) {
            if (!Query.compare(rel.get("entryid"), "in", entryIds)) {
                Store.get().delete("sbs_billsnrelation", rel.getPkValue());
                Store.get().record("sbs: relation #" + rel.getPkValue() + " of entry " + rel.get("entryid") + " deleted");
            }
        }
    }
}
