// Stand-in for the host platform (kd.bos): a filter evaluated on the store's flat rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String field, String op, Object value) {
        ands.add(new QFilter(field, op, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean test(Map<String, Object> row) {
        Object v = norm(row.get(field));
        Object w = norm(value);
        boolean ok;
        switch (op) {
            case "=":
                ok = same(v, w);
                break;
            case "!=":
                ok = !same(v, w);
                break;
            case "in":
                ok = values().stream().anyMatch(x -> same(v, norm(x)));
                break;
            case "not in":
                ok = values().stream().noneMatch(x -> same(v, norm(x)));
                break;
            // Any operator other than =, !=, in, not in, >, >= and < falls through to <= in this
            // stub, while the platform's QFilter also accepts others such as like.
            default:
                int c = v == null || w == null ? 0 : compare(v, w);
                ok = v != null && w != null && (op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0);
        }
        return ok && ands.stream().allMatch(f -> f.test(row));
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    private static boolean same(Object a, Object b) {
        return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        return field + " " + op + " " + ands;
    }
}
