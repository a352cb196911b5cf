// Stand-in for the host platform (kd.bos): a style applied to a report cell when its condition holds.
package kd.bos.report.events;

public class CellStyleRule {
    private String fieldKey;
    private String foreColor;
    private String condition;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
