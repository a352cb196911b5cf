// Stand-in for the host platform (kd.bos): the in-memory store, one table per entity, saved and loaded as copies.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    public static ORM create() {
        return new ORM();
    }

    public static void reset() {
        TABLES.clear();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public long genLongId(String entity) {
        return IDS.incrementAndGet();
    }

    /** Gives the object and its new entry rows ids, then stores a copy holding base data as ids. */
    public void save(DynamicObject obj) {
        DynamicObject copy = copy(obj, true);
        TABLES.computeIfAbsent(obj.getEntity(), k -> new LinkedHashMap<>()).put(copy.getPkValue(), copy);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject load(String entity, Object pk) {
        DynamicObject obj = TABLES.getOrDefault(entity, Collections.emptyMap()).get(pk);
        // Base-data fields come back as the ids that save stored, not as loaded base-data records
        // as the platform gives them.
        return obj == null ? null : copy(obj, false);
    }

    /**
     * Flat rows keyed by the selected names ("a as b" renames), base data as ids; one row per entry
     * row when a selected or filtered name is "entry.field".
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        String names = fields + Arrays.toString(filters);
        for (DynamicObject obj : TABLES.getOrDefault(entity, Collections.emptyMap()).values()) {
            Map<String, Object> head = new HashMap<>();
            String entry = null;
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    head.put(e.getKey(), e.getValue());
                } else if (entry == null && names.contains(e.getKey() + ".")) {
                    entry = e.getKey();
                }
            }
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Map<String, Object> flat = new HashMap<>(head);
                if (entryRow != null) {
                    for (Map.Entry<String, Object> e : entryRow.getValues().entrySet()) {
                        flat.put(entry + "." + e.getKey(), e.getValue());
                    }
                }
                if (Arrays.stream(filters).allMatch(f -> f.test(flat))) {
                    DynamicObject row = new DynamicObject(entity);
                    for (String field : fields.split(",")) {
                        String[] alias = alias(field);
                        row.set(alias[alias.length - 1], flat.get(alias[0]));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** A selected name and, after "as", the name it is renamed to. */
    public static String[] alias(String field) {
        return field.trim().split("\\s+as\\s+");
    }

    private static DynamicObject copy(DynamicObject obj, boolean save) {
        if (save && obj.getPkValue() == null) {
            obj.set("id", IDS.incrementAndGet());
        }
        DynamicObject copy = new DynamicObject(obj.getEntity());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, save));
                }
            } else {
                copy.set(e.getKey(), save && value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return copy;
    }
}
