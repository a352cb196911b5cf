// Stand-in for the host platform (kd.bos): rows of named columns, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    protected final List<String> names;
    protected final List<Object[]> rows;
    private int position;

    public DataSet(List<String> names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        return new Row(names, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * close does nothing in this stub, while the platform's DataSet frees the resources behind it
     * when closed.
     */
    @Override
    public void close() {
    }

    /** Keeps one row per distinct value of the fields, holding those fields. */
    public GroupbyDataSet groupBy(String[] fields) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            Object[] key = Arrays.stream(fields).map(f -> row[names.indexOf(f)]).toArray();
            groups.putIfAbsent(Arrays.asList(key), key);
        }
        return new GroupbyDataSet(new DataSet(Arrays.asList(fields), new ArrayList<>(groups.values())));
    }

    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(UUID.randomUUID().toString(), names, rows);
    }

    public static class GroupbyDataSet {
        private final DataSet result;

        GroupbyDataSet(DataSet result) {
            this.result = result;
        }

        public DataSet finish() {
            return result;
        }
    }
}
