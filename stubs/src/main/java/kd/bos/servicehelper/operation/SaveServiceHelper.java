// Stand-in for the host platform (not the real one): saves objects into the in-memory store.
package kd.bos.servicehelper.operation;

import host.Pipeline;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.get().save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    /** Runs the entity's save operation (its plug-ins and validators) on the objects. */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return Pipeline.run(entity, "save", objects, option);
    }
}
