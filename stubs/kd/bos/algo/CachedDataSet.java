// Stand-in for the host platform (kd.bos): a DataSet cached under an id that another form reads back.
package kd.bos.algo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachedDataSet extends DataSet {
    private static final Map<String, CachedDataSet> CACHE = new HashMap<>();
    private final String cacheId;

    CachedDataSet(String cacheId, List<String> names, List<Object[]> rows) {
        super(names, rows);
        this.cacheId = cacheId;
        CACHE.put(cacheId, this);
    }

    public String getCacheId() {
        return cacheId;
    }

    public static DataSet get(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        return new DataSet(cached.names, cached.rows);
    }
}
