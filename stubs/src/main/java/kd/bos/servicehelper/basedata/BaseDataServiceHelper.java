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
}
