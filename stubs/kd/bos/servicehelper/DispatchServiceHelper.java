// Stand-in for the host platform (kd.bos): services of other apps, whose engines are not rebuilt, answer
// as plain stand-ins: the MPS runner, the calculation runtime and the production order service.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.redis.RedisFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // The cloudId and appId arguments are ignored and only the service and method names choose
        // the answer, so any pair other than these three throws, whereas the platform routes the
        // call to the named app's service.
        switch (serviceName + "." + methodName) {
            case "IMPSRunnerService.run":
                return finish((DynamicObject) params[0], true);
            case "IMRPCalcRuntimeService.startCalc":
                return startCalc((Long) params[0]);
            case "IMftOrderService.xOrderByOrderEntryIdNew":
                return changeOrders((Map<Long, Map<String, Object>>) params[0], (String) params[1]);
            default:
                throw new UnsupportedOperationException(serviceName + "." + methodName);
        }
    }

    private static DynamicObject finish(DynamicObject log, boolean done) {
        log.set("calculatestatus", done ? "A" : "B");
        ORM.create().save(log);
        return log;
    }

    /** Reads the arguments handed over in Redis: [work centres, from, to(, lock)]. */
    private static Object startCalc(long logId) {
        String key = "mpscalc-" + logId + "mps_scheduleplan_pre_args";
        String json = RedisFactory.getJedisClient(System.getProperty(CacheConfigKeys.getSessionlessConfigKey(null))).get(key);
        List<Object> args = json == null ? null : JSON.parseArray(json);
        boolean ok = args != null && (args.size() == 3 || args.size() == 4) && args.get(0) instanceof JSONArray
                && args.get(1) instanceof Number && args.get(2) instanceof Number;
        return finish(ORM.load("mrp_caculate_log", logId), ok);
    }

    private static Map<Long, Map<String, Object>> changeOrders(Map<Long, Map<String, Object>> changes, String entity) {
        Map<Long, Map<String, Object>> results = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> change : changes.entrySet()) {
            DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[] { new QFilter("treeentryentity.id", "=", change.getKey()) });
            for (DynamicObject order : orders) {
                for (DynamicObject row : order.getDynamicObjectCollection("treeentryentity")) {
                    if (change.getKey().equals(row.getPkValue())) {
                        row.getValues().putAll(change.getValue());
                    }
                }
            }
            SaveServiceHelper.save(orders);
            Map<String, Object> result = new HashMap<>();
            result.put("success", String.valueOf(orders.length > 0));
            if (orders.length == 0) {
                result.put("message", "No production order holds entry " + change.getKey() + ". ");
            }
            results.put(change.getKey(), result);
        }
        return results;
    }
}
