// Stand-in for the host platform (not the real one): a query condition. and/or join another
// condition to this one, in place, and return it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        joined.add(new Object[] {"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        joined.add(new Object[] {"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one, in order: each {"and"|"or", QFilter}. */
    public List<Object[]> getJoined() {
        return joined;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] j : joined) {
            sb.append(' ').append(j[0]).append(" (").append(j[1]).append(')');
        }
        return sb.toString();
    }
}
