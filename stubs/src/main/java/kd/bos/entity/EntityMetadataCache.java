// Stand-in for the host platform (not the real one): entity types and their tables, from the
// in-memory store's declarations.
package kd.bos.entity;

import host.Store;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.get().type(entity);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return Store.get().table(entity, null);
    }

    public static TableDefine loadTableDefine(String entity, String entry) {
        return Store.get().table(entity, entry);
    }
}
