// Stand-in for the host platform (not the real one): base-data sharing across orgs. A base-data
// record is shared with an org when it has no "createorg", or its "createorg" is the org, or its
// "useorgs" (a comma-separated list of org ids) names the org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.get().all(entity)) {
            Object createOrg = o.get("createorg");
            String useOrgs = "," + o.getString("useorgs").replace(" ", "") + ",";
            if (createOrg == null || o.getLong("createorg") == 0L || o.getLong("createorg") == orgId
                    || useOrgs.contains("," + orgId + ",")) {
                ids.add(o.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * The conversion from one unit to another for a material: numerator and denominator of a
     * "bd_measureunitconv" record (material, srcunit, desunit), the material's own record before
     * one with no material; 1/1 for the same unit; null when there is none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            DynamicObject same = Store.get().newObject("bd_measureunitconv");
            same.set("numerator", 1);
            same.set("denominator", 1);
            return same;
        }
        DynamicObject general = null;
        for (DynamicObject conv : Store.get().all("bd_measureunitconv")) {
            if (conv.getLong("srcunit") != (srcUnitId == null ? 0L : srcUnitId)
                    || conv.getLong("desunit") != (desUnitId == null ? 0L : desUnitId)) {
                continue;
            }
            long material = conv.getLong("material");
            if (material != 0L && materialId != null && material == materialId) {
                return conv;
            }
            if (material == 0L && general == null) {
                general = conv;
            }
        }
        return general;
    }
}
