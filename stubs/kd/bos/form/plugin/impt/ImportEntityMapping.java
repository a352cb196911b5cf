// Stand-in for the host platform (kd.bos): the columns of an import; base-data columns are matched by number.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public static class ColInfo {
        private final String basedataProp;
        private final boolean mustInput;

        public ColInfo(String basedataProp, boolean mustInput) {
            this.basedataProp = basedataProp;
            this.mustInput = mustInput;
        }

        public String getBasedataProp() {
            return basedataProp;
        }

        public boolean isMustInput() {
            return mustInput;
        }
    }
}
