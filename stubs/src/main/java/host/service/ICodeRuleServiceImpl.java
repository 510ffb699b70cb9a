// Stand-in for the host platform (not the real one): the code-rule service, answering from the
// store's "bos_coderule" records ("bizobject": the form they number, "enable").
package host.service;

import host.Store;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ICodeRuleServiceImpl implements ICodeRuleService {
    @Override
    public boolean isExist(String entity, DynamicObject bill, String orgId) {
        for (DynamicObject rule : Store.get().all("bos_coderule")) {
            if (entity.equals(rule.getString("bizobject")) && rule.getBoolean("enable")) {
                return true;
            }
        }
        return false;
    }
}
