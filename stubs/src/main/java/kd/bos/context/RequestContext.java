// Stand-in for the host platform (not the real one): the context of the current request. The
// user is the data file's "user" section ({"id": ...}); without one there is no user id.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import host.Store;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        JSONObject user = Store.get().file().getJSONObject("user");
        return user == null ? null : user.getString("id");
    }
}
