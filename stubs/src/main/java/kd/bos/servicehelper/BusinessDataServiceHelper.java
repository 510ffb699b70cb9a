// Stand-in for the host platform (not the real one): loads whole objects from the in-memory
// store. Each load gives copies; a change reaches the store only when it is saved.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The select argument is ignored and whole objects are copied, whereas the platform loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return copies(Query.objects(entity, filters)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.get().find(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return copies(found).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return byPk(copies(Query.objects(entity, filters)));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byPk(java.util.Arrays.asList(load(pks, Store.get().type(entity))));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = Store.get().find(entity, pk);
        return o == null ? null : Store.copy(o, false);
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        List<DynamicObject> found = Query.objects(entity, filters);
        return found.isEmpty() ? null : Store.copy(found.get(0), false);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.get().newObject(entity);
    }

    private static List<DynamicObject> copies(List<DynamicObject> objects) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : objects) {
            out.add(Store.copy(o, false));
        }
        return out;
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            m.put(o.getPkValue(), o);
        }
        return m;
    }
}
