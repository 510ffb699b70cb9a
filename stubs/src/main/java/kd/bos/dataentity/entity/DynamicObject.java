// Stand-in for the host platform (not the real one): a data entity as a map of property to
// value. A reference (base-data) property holds the referenced object, looked up in the in-memory
// store by its id; "x_id" reads or sets that id; dotted names follow references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A reference kept by entity and id until it is read. */
    public static final class Ref {
        final String entity;
        final Object id;

        public Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String key) {
        return type.getProperties().containsKey(key);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    /** The raw values, references unresolved: for the stand-in's own store and printing. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (v instanceof Ref) {
                v = resolve((Ref) v);
            }
            return v;
        }
        if (key.endsWith("_id")) {
            DynamicProperty p = type.getProperty(key.substring(0, key.length() - 3));
            if (p != null && p.getRefEntity() != null) {
                Object ref = get(p.getName());
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : Long.valueOf(0L);
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            String rest = key.substring(dot + 1);
            if (head instanceof DynamicObject) {
                DynamicObject o = (DynamicObject) head;
                return "id".equals(rest) ? o.getPkValue() : o.get(rest);
            }
            return null;
        }
        if (type.isEntry(key)) {
            return getDynamicObjectCollection(key);
        }
        return null;
    }

    private Object resolve(Ref ref) {
        DynamicObject o = Store.get().find(ref.entity, ref.id);
        if (o == null) {
            o = new DynamicObject(Store.get().type(ref.entity));
            o.values.put("id", ref.id);
        }
        return o;
    }

    public void set(String key, Object value) {
        if (key.endsWith("_id") && !type.getProperties().containsKey(key)) {
            DynamicProperty p = type.getProperty(key.substring(0, key.length() - 3));
            if (p != null && p.getRefEntity() != null) {
                values.put(p.getName(), isEmptyId(value) ? null : new Ref(p.getRefEntity(), Store.normalizeId(value)));
                return;
            }
        }
        DynamicProperty p = type.declare(key);
        if (p.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = isEmptyId(value) ? null : new Ref(p.getRefEntity(), Store.normalizeId(value));
        }
        values.put(key, value);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return Store.formatDate((Date) v);
        }
        return v.toString();
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(getString(key));
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        return Store.parseDate(v.toString());
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type.declareEntry(key), this);
        values.put(key, c);
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
