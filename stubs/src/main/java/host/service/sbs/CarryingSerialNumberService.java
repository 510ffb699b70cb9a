// Stand-in for the serial-number app (not the real one): carries the serial numbers of each new
// bill entry's source entry (srcbillentity, srcbillentryid) into a relation of that entry, from
// the store's sbs_billsnrelation records.
package host.service.sbs;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CarryingSerialNumberService {
    public static void carryingSerialNumber(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String billType = bill.getDataEntityType().getName();
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                String srcType = entry.getString("srcbillentity");
                Object srcEntryId = entry.get("srcbillentryid");
                if (srcType.isEmpty() || srcEntryId == null
                        || !Query.objects("sbs_billsnrelation", new QFilter("entryid", "=", entry.getPkValue())
                                .and("billtype", "=", billType).toArray()).isEmpty()) {
                    continue;
                }
                for (DynamicObject src : Query.objects("sbs_billsnrelation", new QFilter("billtype", "=", srcType)
                        .and("entryid", "=", srcEntryId).toArray())) {
                    DynamicObject rel = Store.get().newObject("sbs_billsnrelation");
                    rel.set("billtype", billType);
                    rel.set("billid", bill.getPkValue());
                    rel.set("entrykey", "billentry");
                    rel.set("entryid", entry.getPkValue());
                    rel.set("srcbilltype", srcType);
                    rel.set("srcbillid", src.get("billid"));
                    rel.set("srcentrykey", src.get("entrykey"));
                    rel.set("srcentryid", srcEntryId);
                    for (DynamicObject sn : src.getDynamicObjectCollection("entryentity")) {
                        DynamicObject row = rel.getDynamicObjectCollection("entryentity").addNew();
                        row.set("snnumber", sn.get("snnumber"));
                        row.set("seq", sn.get("seq"));
                        row.set("invorg", sn.get("invorg"));
                        row.set("handlestatus", "A");
                    }
                    Store.get().save(rel);
                    Store.get().record("sbs: relation #" + rel.getPkValue() + " of entry " + entry.getPkValue()
                            + " carried from " + srcType + " entry " + srcEntryId);
                }
            }
        }
    }
}
