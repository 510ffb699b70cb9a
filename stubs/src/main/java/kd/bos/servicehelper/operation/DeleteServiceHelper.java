// Stand-in for the host platform (not the real one): deletes the stored objects that match the
// filters from the in-memory store.
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : Query.objects(entity, filters)) {
            Store.get().delete(entity, o.getPkValue());
            count++;
        }
        return count;
    }
}
