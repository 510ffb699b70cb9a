// Stand-in for the host platform (not the real one): the in-memory store that stands for the
// database. Entity name to id to object, the entity types the data declares, the id counter, and
// the record of what reached other apps.
package host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.runtime.TableDefine;

public final class Store {
    private static Store current = new Store();

    private final Map<String, BillEntityType> types = new HashMap<>();
    private final Map<String, Map<Object, DynamicObject>> data = new HashMap<>();
    private final Map<String, String> refs = new HashMap<>();
    private final Map<String, String> captions = new HashMap<>();
    private final Map<String, Long> tables = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(1000000L);
    private final List<Object> calls = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private JSONObject file = new JSONObject();

    public static Store get() {
        return current;
    }

    /** Starts again with an empty store. */
    public static Store reset() {
        current = new Store();
        return current;
    }

    /** The data file this store was loaded from (operations, runs, sql tables, parameters). */
    public JSONObject file() {
        return file;
    }

    // ---------------------------------------------------------------- types

    public BillEntityType type(String entity) {
        BillEntityType t = types.get(entity);
        if (t == null) {
            t = new BillEntityType(entity);
            t.setCaption(captions.get(entity));
            types.put(entity, t);
            t.declare("id");
        }
        return t;
    }

    /** Gives a new property its reference entity and caption from the data file. */
    public void describe(DynamicObjectType t, DynamicProperty p) {
        String rel = t.path(p.getName());
        String full = t.getRoot().getName() + "." + rel;
        p.setRefEntity(first(refs, full, rel, p.getName()));
        p.setCaption(first(captions, full, rel));
    }

    private static String first(Map<String, String> map, String... keys) {
        for (String k : keys) {
            if (map.containsKey(k)) {
                return map.get(k);
            }
        }
        return null;
    }

    public TableDefine table(String entity, String entry) {
        String key = entry == null ? entity : entity + "." + entry;
        Long id = tables.computeIfAbsent(key, k -> (long) (tables.size() + 1) * 100L);
        return new TableDefine(id, entity, entry);
    }

    // ---------------------------------------------------------------- objects

    public long nextId() {
        return ids.incrementAndGet();
    }

    public DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(type(entity));
        o.set("id", 0L);
        return o;
    }

    public DynamicObject find(String entity, Object id) {
        Map<Object, DynamicObject> m = data.get(entity);
        return m == null ? null : m.get(normalizeId(id));
    }

    /** The stored objects of an entity, in the order they were stored. */
    public List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> m = data.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    public List<String> entities() {
        return new ArrayList<>(data.keySet());
    }

    /** A copy of the object and its entries; references stay shared with the store. */
    public static DynamicObject copy(DynamicObject src, boolean clearIds) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.rawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row, clearIds));
                }
            } else if (clearIds && "id".equals(e.getKey())) {
                c.rawValues().put("id", 0L);
            } else {
                c.rawValues().put(e.getKey(), v);
            }
        }
        c.getDataEntityState().setFromDatabase(!clearIds && src.getDataEntityState().getFromDatabase());
        return c;
    }

    /** Saves the object: new ids for it and its rows, then a copy into the store. */
    public void save(DynamicObject o) {
        assignIds(o);
        o.getDataEntityState().setFromDatabase(true);
        String entity = o.getDataEntityType().getName();
        data.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(normalizeId(o.getPkValue()), copy(o, false));
    }

    private void assignIds(DynamicObject o) {
        Object id = o.getPkValue();
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            o.rawValues().put("id", nextId());
        }
        for (Object v : o.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (!row.rawValues().containsKey("seq")) {
                        row.rawValues().put("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    /** Copies of every stored object and of the links, for a rollback. */
    public static final class Snapshot {
        private final Map<String, Map<Object, DynamicObject>> data = new HashMap<>();
        private final List<Link> links = new ArrayList<>();
    }

    public Snapshot snapshot() {
        Snapshot copy = new Snapshot();
        data.forEach((entity, objects) -> {
            Map<Object, DynamicObject> m = new LinkedHashMap<>();
            objects.forEach((id, o) -> m.put(id, copy(o, false)));
            copy.data.put(entity, m);
        });
        copy.links.addAll(links);
        return copy;
    }

    /** Puts the store and its links back as the snapshot held them (a transaction rolled back). */
    public void restore(Snapshot snapshot) {
        data.clear();
        data.putAll(snapshot.data);
        links.clear();
        links.addAll(snapshot.links);
    }

    /** Deletes the object, and the links that lead to it. */
    public void delete(String entity, Object id) {
        Map<Object, DynamicObject> m = data.get(entity);
        if (m != null) {
            m.remove(normalizeId(id));
        }
        links.removeIf(l -> l.targetEntity.equals(entity) && normalizeId(id).equals(l.targetBill));
    }

    // ---------------------------------------------------------------- business-flow links

    /** The links, those the data file gives and those pushes made, in order. */
    public List<Link> links() {
        return links;
    }

    // ---------------------------------------------------------------- other apps

    /** Records a call that reached another app or server, for the launcher's output. */
    public void record(Object call) {
        calls.add(call);
    }

    public List<Object> calls() {
        return calls;
    }

    // ---------------------------------------------------------------- the data file

    /** Loads a data file: "refs", "entities" (caption, captions, refs), "store", then "links". */
    public void load(JSONObject json) {
        this.file = json;
        JSONObject r = json.getJSONObject("refs");
        if (r != null) {
            r.forEach((k, v) -> refs.put(k, (String) v));
        }
        JSONObject ents = json.getJSONObject("entities");
        if (ents != null) {
            for (String name : ents.keySet()) {
                JSONObject e = ents.getJSONObject(name);
                captions.put(name, e.getString("caption"));
                putAll(e.getJSONObject("refs"), name, refs);
                putAll(e.getJSONObject("captions"), name, captions);
            }
        }
        JSONObject store = json.getJSONObject("store");
        if (store != null) {
            for (String entity : store.keySet()) {
                for (Object rec : store.getJSONArray(entity)) {
                    DynamicObject o = fromJson(entity, (JSONObject) rec);
                    save(o);
                }
            }
        }
        JSONArray given = json.getJSONArray("links");
        for (int i = 0; given != null && i < given.size(); i++) {
            links.add(Link.fromJson(given.getJSONObject(i)));
        }
    }

    private static void putAll(JSONObject src, String entity, Map<String, String> into) {
        if (src != null) {
            src.forEach((k, v) -> into.put(entity + "." + k, (String) v));
        }
    }

    /** Builds an object of the entity from a JSON record. */
    public DynamicObject fromJson(String entity, JSONObject rec) {
        DynamicObject o = newObject(entity);
        fill(o, rec);
        return o;
    }

    private void fill(DynamicObject o, JSONObject rec) {
        for (String key : rec.keySet()) {
            Object v = rec.get(key);
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
                for (Object r : (JSONArray) v) {
                    DynamicObject row = rows.addNew();
                    fill(row, (JSONObject) r);
                }
            } else if (v instanceof JSONArray && o.getDynamicObjectType().isEntry(key)) {
                o.getDynamicObjectCollection(key);
            } else {
                o.set(key, scalar(v));
            }
        }
    }

    private static Object scalar(Object v) {
        if (v instanceof Integer || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) {
            return parseDate((String) v);
        }
        return v;
    }

    /** The object as JSON: references as their id (and number), entries as arrays. */
    public static Object toJson(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            JSONObject j = new JSONObject(true);
            for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
                j.put(e.getKey(), toJson(e.getValue() instanceof DynamicObject.Ref ? o.get(e.getKey()) : e.getValue(), true));
            }
            return j;
        }
        return toJson(v, false);
    }

    private static Object toJson(Object v, boolean nested) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                a.add(toJson(row));
            }
            return a;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object number = ref.rawValues().get("number");
            return ref.getDataEntityType().getName() + ":" + ref.getPkValue() + (number == null ? "" : " " + number);
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v;
    }

    // ---------------------------------------------------------------- values

    /** Ids as Long where they are whole numbers; other ids (form numbers) as they are. */
    public static Object normalizeId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    public static Date parseDate(String s) {
        String p = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(p).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }
}
