// Stand-in for the host platform (not the real one): the signed-in user. The data file names the
// current user by the id of a "bos_user" record, as the request context reads it ("user":
// {"id": 7}); none is signed in when it does not.
package kd.bos.servicehelper.user;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    /** The current user's value of the field ("id", "name", ...), or null when none is signed in. */
    public static Object getCurrentUser(String field) {
        String id = RequestContext.get().getUserId();
        if (id == null) {
            return null;
        }
        if ("id".equals(field)) {
            return Store.normalizeId(id);
        }
        DynamicObject user = Store.get().find("bos_user", id);
        return user == null ? null : user.get(field);
    }
}
