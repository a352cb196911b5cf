// Stand-in for the host platform (kd.bos): the values of a report's filter panel.
package kd.bos.entity.report;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public Map<String, Object> getItems() {
        return items;
    }

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) items.get(key);
    }

    public Date getDate(String key) {
        return (Date) items.get(key);
    }
}
