// Stand-in for the host platform (kd.bos): flat queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return ORM.query(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        return ORM.create().queryOne(entity, fields, filters);
    }

    /**
     * The algoKey and orderBy arguments are ignored, so rows come back in store order, while the
     * platform's queryDataSet sorts by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] alias = ORM.alias(field);
            names.add(alias[alias.length - 1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters)) {
            rows.add(names.stream().map(row::get).toArray());
        }
        return new DataSet(names, rows);
    }
}
