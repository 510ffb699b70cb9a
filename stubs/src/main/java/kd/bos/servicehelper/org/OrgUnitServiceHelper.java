// Stand-in for the host platform (not the real one): org structures. The store's
// "bos_org_structure" records give each org's parent in a view ("view", "org", "parent").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** The orgs below the given ones in the view, at any depth; with includeSelf, the given ones too. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgs, boolean includeSelf) {
        List<Long> out = new ArrayList<>();
        if (includeSelf) {
            out.addAll(orgs);
        }
        List<Long> parents = new ArrayList<>(orgs);
        while (!parents.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject s : Store.get().all("bos_org_structure")) {
                long org = s.getLong("org");
                if (s.getLong("view") == viewId && parents.contains(s.getLong("parent")) && !out.contains(org)) {
                    out.add(org);
                    next.add(org);
                }
            }
            parents = next;
        }
        return out;
    }
}
