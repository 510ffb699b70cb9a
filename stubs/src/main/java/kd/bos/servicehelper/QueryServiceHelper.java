// Stand-in for the host platform (not the real one): flat queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return toCollection(entity, select, Query.rows(entity, select, filters));
    }

    /**
     * algoKey and orderBy are ignored, so rows come back unsorted, unlike the platform, which
     * orders the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(Query.rows(entity, select, filters));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.objects(entity, filters).isEmpty();
    }

    static DynamicObjectCollection toCollection(String entity, String select, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entity, null);
        type.setPlain(true);
        for (Query.Item i : Query.items(select)) {
            type.declare(i.name());
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            o.rawValues().putAll(row);
            out.add(o);
        }
        return out;
    }
}
