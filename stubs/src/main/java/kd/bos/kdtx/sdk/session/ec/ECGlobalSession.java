// Stand-in for the host platform (not the real one): a distributed-transaction session. The real
// one coordinates calls on other servers; this one records each registered call (app, service,
// parameters, business type and info, async) for the launcher's output.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;

public class ECGlobalSession {
    private static Session current;

    /** One registered call, as the launcher prints it. */
    public static final class Session {
        final String name;
        final List<String> registered = new ArrayList<>();
        String businessType;
        List<String> businessInfo;
        boolean async;

        Session(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "session " + name + " " + registered + " businessType=" + businessType + " businessInfo="
                    + businessInfo + " async=" + async;
        }
    }

    public static void begin(String name, DBRoute route) {
        current = new Session(name);
        Store.get().record(current);
    }

    public static void begin(String name, DBRoute route, Propagation propagation) {
        begin(name, route);
    }

    public static void begin(String name, DBRoute route, GlobalSessionType type) {
        begin(name, route);
    }

    /** Whether a session is open in the current operation. */
    public static boolean isExistDtx() {
        return current != null && Store.get().calls().contains(current);
    }

    /** Ends the session (the pipeline's part, at the end of each operation). */
    public static void end() {
        current = null;
    }

    public static void register(String cloud, String app, String service, Param param) {
        register(cloud, app, service, param, null, null);
    }

    public static void register(String cloud, String app, String service, Param param, String method) {
        register(cloud, app, service, param, method, null);
    }

    public static void register(String cloud, String app, String service, Param param, String method, String extra) {
        if (current == null) {
            begin("(implicit)", null);
        }
        current.registered.add(cloud + "." + app + "." + service + (method == null ? "" : "." + method) + " " + param);
    }

    public static void setBusinessType(String businessType) {
        current.businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current.businessInfo = businessInfo;
    }

    public static void setAsync(boolean async) {
        current.async = async;
    }
}
