// Stand-in for the host platform (not the real one): the type of a bill (every main entity of
// the in-memory store is one).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return "scm";
    }

    public IDataEntityProperty getPrimaryKey() {
        return declare("id");
    }
}
