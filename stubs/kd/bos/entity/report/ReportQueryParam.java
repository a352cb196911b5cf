// Stand-in for the host platform (kd.bos): a report query, its filter and custom params.
package kd.bos.entity.report;

import java.util.Map;

public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam;

    public FilterInfo getFilter() {
        return filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
