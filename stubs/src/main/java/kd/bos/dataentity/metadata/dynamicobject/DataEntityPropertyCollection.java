// Stand-in for the host platform (not the real one): a type's properties by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {
    private static final long serialVersionUID = 1L;
}
