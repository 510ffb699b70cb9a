// Stand-in for the host platform (not the real one): copies of data entities.
package kd.bos.dataentity.utils;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    /** A copy of the object and its entries; with clearPrimaryKey the copy and its rows get id 0. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        return Store.copy(source, clearPrimaryKey);
    }
}
