// Stand-in for the host platform (not the real one): the code-rule service (bill numbering rules).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** Whether an enabled code rule numbers the form's bills. */
    boolean isExist(String entity, DynamicObject bill, String orgId);
}
