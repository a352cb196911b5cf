// Stand-in for the host platform (kd.bos): an entity name and a map of values.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /** A missing "x_id" reads the id of base data "x". */
    public Object get(String key) {
        if (!values.containsKey(key) && key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return values.get(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return Boolean.TRUE.equals(v) || "1".equals(v) || "true".equals(v);
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    /** A base-data value held as an id is read from the store. */
    public DynamicObject getDynamicObject(String key) {
        Object v = values.get(key);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return ORM.load(EntityMetadataCache.ref(entity, key), v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.computeIfAbsent(key, k -> new DynamicObjectCollection(entity + "." + k));
    }

    @Override
    public String toString() {
        return entity + values;
    }
}
