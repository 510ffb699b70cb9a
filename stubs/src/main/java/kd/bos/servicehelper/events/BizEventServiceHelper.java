// Stand-in for the host platform (not the real one): business events. An operation publishes its
// event (entity, operation type, the bills' ids) for the host's subscribers; here the event is
// recorded for the launcher's output.
package kd.bos.servicehelper.events;

import java.util.List;

import host.Store;

public class BizEventServiceHelper {
    public static void publish(String entity, String operation, List<Object> billIds) {
        Store.get().record("event " + entity + "." + operation + " " + billIds);
    }
}
