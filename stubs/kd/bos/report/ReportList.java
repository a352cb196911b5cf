// Stand-in for the host platform (kd.bos): the row list of a report.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

public class ReportList extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final AbstractReportListModel reportModel = new AbstractReportListModel();

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public AbstractReportListModel getReportModel() {
        return reportModel;
    }
}
