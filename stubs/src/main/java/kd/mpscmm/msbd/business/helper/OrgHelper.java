// Stand-in for the other app (not the real one): an org's company. The company is the nearest of
// the org and its ancestors (bos_org "parent") marked "fisaccounting"; with corporation set, it
// must also be marked "fiscorporation" where the record declares that field; with
// includeSelfOnly set, only the org itself is looked at. No company gives an empty map.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgHelper {
    public static Map<String, Object> getCompanyByOrgAndCorporation(Long orgId, Boolean includeSelfOnly,
            Boolean corporation) {
        Map<String, Object> company = new HashMap<>();
        Set<Object> seen = new HashSet<>();
        DynamicObject org = Store.get().find("bos_org", orgId);
        while (org != null && seen.add(org.getPkValue())) {
            boolean isCorporation = !Boolean.TRUE.equals(corporation) || !org.containsProperty("fiscorporation")
                    || org.getBoolean("fiscorporation");
            if (org.getBoolean("fisaccounting") && isCorporation) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            if (Boolean.TRUE.equals(includeSelfOnly)) {
                break;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }
}
