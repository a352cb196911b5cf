// Stand-in for the host platform (kd.bos): code rules, numbering from a counter per entity.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return String.format("%s-%06d", entity, COUNTERS.merge(entity, 1, Integer::sum));
    }
}
