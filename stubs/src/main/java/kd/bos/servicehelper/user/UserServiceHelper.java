// Stand-in for the host platform (not the real one): the signed-in user. The data file names the
// current user by the id of a "bos_user" record ("user": {"id": 7}); none is signed in when it
// does not.
package kd.bos.servicehelper.user;

import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class UserServiceHelper {
    /** The current user's value of the field ("id", "name", ...), or null when none is signed in. */
    public static Object getCurrentUser(String field) {
        JSONObject user = Store.get().file().getJSONObject("user");
        Object id = user == null ? null : user.get("id");
        if (id == null) {
            return null;
        }
        if ("id".equals(field)) {
            return Store.normalizeId(id);
        }
        DynamicObject found = Store.get().find("bos_user", id);
        return found == null ? null : found.get(field);
    }
}
