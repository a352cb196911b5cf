// Stand-in for the host platform (kd.bos): the base of a report plug-in.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CellStyleRule;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
