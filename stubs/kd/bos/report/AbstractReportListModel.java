// Stand-in for the host platform (kd.bos): the rows a report shows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AbstractReportListModel {
    private final List<DynamicObject> rows = new ArrayList<>();

    public List<DynamicObject> getRows() {
        return rows;
    }

    public DynamicObject getRowData(int row) {
        return rows.get(row);
    }
}
