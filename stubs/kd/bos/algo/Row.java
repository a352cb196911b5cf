// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.util.Date;
import java.util.List;

public class Row {
    private final List<String> names;
    private final Object[] values;

    Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    public Object get(String name) {
        return values[names.indexOf(name)];
    }

    public Long getLong(String name) {
        return getLong(names.indexOf(name));
    }

    public Long getLong(int index) {
        return values[index] == null ? null : ((Number) values[index]).longValue();
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
