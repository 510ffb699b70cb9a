// Stand-in for the host platform (not the real one): queries over the in-memory store. A query
// gives flat rows, one per row of the entries its select items and filters reach; a base-data
// item reads as its id. A whole-object load matches an object when one of its rows matches.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** One select item: a path, or a constant ('x' or a number), and the name the row uses. */
    public static final class Item {
        final String path;
        final Object constant;
        final String name;

        public String name() {
            return name;
        }

        Item(String text) {
            String t = text.trim();
            String[] parts = t.split("\\s+");
            String expr = parts[0];
            String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : null;
            if (expr.startsWith("'")) {
                constant = expr.substring(1, expr.length() - 1);
                path = null;
            } else if (expr.matches("-?\\d+(\\.\\d+)?")) {
                constant = expr.contains(".") ? new BigDecimal(expr) : (Object) Long.valueOf(expr);
                path = null;
            } else {
                constant = null;
                path = expr;
            }
            name = alias != null ? alias : expr;
        }
    }

    public static List<Item> items(String select) {
        List<Item> items = new ArrayList<>();
        if (select != null) {
            for (String s : select.split(",")) {
                if (!s.trim().isEmpty()) {
                    items.add(new Item(s));
                }
            }
        }
        return items;
    }

    /** Flat rows of the query: each a map of select name to value. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters) {
        List<Item> items = items(select);
        List<String> paths = new ArrayList<>();
        for (Item i : items) {
            if (i.path != null) {
                paths.add(i.path);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject o : Store.get().all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, paths, filters)) {
                if (matches(ctx, filters)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (Item i : items) {
                        row.put(i.name, i.path == null ? i.constant : asValue(resolve(ctx, i.path)));
                    }
                    out.add(row);
                }
            }
        }
        return out;
    }

    /** The stored objects that match the filters (the store's own objects, not copies). */
    public static List<DynamicObject> objects(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.get().all(entity)) {
            for (Map<String, DynamicObject> ctx : contexts(o, new ArrayList<>(), filters)) {
                if (matches(ctx, filters)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    /** The flat rows of one object: one per combination of rows of the entries the paths reach. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject o, List<String> paths, QFilter[] filters) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                collect(f, all);
            }
        }
        List<String> entries = new ArrayList<>();
        for (String p : all) {
            String e = entryPrefix(o.getDynamicObjectType(), p);
            if (e != null && !entries.contains(e)) {
                entries.add(e);
            }
        }
        entries.removeIf(e -> entries.stream().anyMatch(x -> x.startsWith(e + ".")));
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", o);
        ctxs.add(first);
        for (String e : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : ctxs) {
                expand(c, o, "", e.split("\\."), 0, next);
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static void expand(Map<String, DynamicObject> ctx, DynamicObject cur, String prefix, String[] segs, int i,
            List<Map<String, DynamicObject>> out) {
        if (i == segs.length) {
            out.add(ctx);
            return;
        }
        String p = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        DynamicObjectCollection rows = cur == null ? null : cur.getDynamicObjectCollection(segs[i]);
        if (rows == null || rows.isEmpty()) {
            Map<String, DynamicObject> c = new HashMap<>(ctx);
            c.put(p, null);
            expand(c, null, p, segs, i + 1, out);
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> c = new HashMap<>(ctx);
            c.put(p, row);
            expand(c, row, p, segs, i + 1, out);
        }
    }

    private static void collect(QFilter f, List<String> into) {
        into.add(f.getProperty());
        for (Object[] j : f.getJoined()) {
            collect((QFilter) j[1], into);
        }
    }

    /** The longest leading part of the path that names entries, or null. */
    private static String entryPrefix(DynamicObjectType t, String path) {
        String prefix = null;
        DynamicObjectType cur = t;
        for (String seg : path.split("\\.")) {
            if (cur == null || !cur.isEntry(seg)) {
                break;
            }
            prefix = prefix == null ? seg : prefix + "." + seg;
            cur = cur.getProperty(seg).getEntryType();
        }
        return prefix;
    }

    /** The value at the path in one flat row: entries from the row, then references followed. */
    static Object resolve(Map<String, DynamicObject> ctx, String path) {
        DynamicObject cur = ctx.get("");
        String prefix = "";
        String[] segs = path.split("\\.");
        int i = 0;
        while (i < segs.length && cur != null && cur.getDynamicObjectType().isEntry(segs[i])) {
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            cur = ctx.get(prefix);
            i++;
        }
        if (cur == null) {
            return null;
        }
        if (i == segs.length) {
            return cur.getPkValue();
        }
        String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
        return "id".equals(rest) ? cur.getPkValue() : cur.get(rest);
    }

    private static Object asValue(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static boolean matches(Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Map<String, DynamicObject> ctx, QFilter f) {
        boolean r = compare(asValue(resolve(ctx, f.getProperty())), f.getCP(), f.getValue());
        for (Object[] j : f.getJoined()) {
            boolean other = test(ctx, (QFilter) j[1]);
            r = "and".equals(j[0]) ? r && other : r || other;
        }
        return r;
    }

    /** The comparisons the code uses: =, in, >=, >. */
    public static boolean compare(Object actual, String cp, Object expected) {
        String op = cp.trim().toLowerCase();
        if ("in".equals(op)) {
            Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
                    : expected instanceof Object[] ? Arrays.asList((Object[]) expected) : Arrays.asList(expected);
            for (Object v : values) {
                if (same(actual, v)) {
                    return true;
                }
            }
            return false;
        }
        if ("=".equals(op)) {
            return same(actual, expected);
        }
        if ("!=".equals(op) || "<>".equals(op)) {
            return !same(actual, expected);
        }
        if (actual == null || expected == null) {
            return false;
        }
        int c = order(actual, expected);
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                // Operators other than =, in, !=, <>, >, >=, < and <= end here with an exception,
                // so a filter using like, not in or is null fails in this stub, whereas the
                // platform's QFilter accepts those operators and runs them as conditions of the
                // database query.
                throw new IllegalArgumentException("compare op not supported by the stand-in: " + cp);
        }
    }

    private static int order(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Equality across the forms a value takes: numbers by value, booleans as 1/0 or true/false. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return a.equals(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }
}
