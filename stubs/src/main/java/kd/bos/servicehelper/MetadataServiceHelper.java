// Stand-in for the host platform (not the real one): entity types of the in-memory store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().type(entity);
    }
}
