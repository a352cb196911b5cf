/*
 * Turns each field map into a new mps_operatelog object, stamps it with the current request's user
 * and the current time, and saves the whole batch in one call; an empty list saves an empty array.
 */
package kd.mmc.mps.business.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志帮助类
 */
public class OperateLogHelper {

    /**
     * Saves one operate-log row per map, with the current user as operator.
     */
    public static void genOperateLog(List<Map<String, Object>> fieldsMapList) {
        DynamicObject[] logs = new DynamicObject[fieldsMapList.size()];
        for (int i = 0; i < logs.length; i++) {
            logs[i] = ORM.create().newDynamicObject("mps_operatelog");
            fieldsMapList.get(i).forEach(logs[i]::set);
            // Set after the map's fields, so any operator or operatetime entry in a map is
            // overwritten.
            logs[i].set("operator", RequestContext.get().getUserId());
            logs[i].set("operatetime", new Date());
        }
        SaveServiceHelper.save(logs);
    }
}
