/*
 * Maps each org's total work centres to their member centres, built from mpdm_workcentre rows, and
 * uses that map to stamp schedule plans with a total work centre. updateWorkCenter builds the map
 * once per call, looks up each plan's centre under the plan's org, and saves all plans together.
 */
package kd.mmc.mps.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工作中心与总工作中心帮助类
 */
public class WorkcentreUtils {

    private static final String WORKCENTRE = "mpdm_workcentre";

    /**
     * Org id to (total work centre id to the ids of its work centres).
     */
    public static Map<Long, Map<Long, Set<Long>>> getOrgWorkcenter() {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = new HashMap<>(16);
        for (DynamicObject workcentre : QueryServiceHelper.query(WORKCENTRE, "id,createorg,totalworkcenter",
                new QFilter[]{new QFilter("totalworkcenter", ">", 0L)})) {
            orgWorkcenter.computeIfAbsent(workcentre.getLong("createorg"), k -> new HashMap<>(16))
                    .computeIfAbsent(workcentre.getLong("totalworkcenter"), k -> new HashSet<>(16))
                    .add(workcentre.getLong("id"));
        }
        return orgWorkcenter;
    }

    public static Long getTotalWorkcenter(Map<Long, Map<Long, Set<Long>>> orgWorkcenter, long workCentreId, long orgId) {
        // Scans only the given org's totals, so an unknown org, or a centre that belongs to
        // another org's total, gives null. Each centre row has one total, so at most one entry
        // matches.
        for (Map.Entry<Long, Set<Long>> total : orgWorkcenter.getOrDefault(orgId, Collections.emptyMap()).entrySet()) {
            if (total.getValue().contains(workCentreId)) {
                return total.getKey();
            }
        }
        return null;
    }

    public static DynamicObject getWorkCenter(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, WORKCENTRE);
    }

    /**
     * Sets each plan's total work centre from its work centre and org, its own work centre when it
     * has no total, and saves the plans.
     */
    public static void updateWorkCenter(DynamicObject[] plans) {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = getOrgWorkcenter();
        for (DynamicObject plan : plans) {
            long workCentreId = plan.getLong("workcentre_id");
            Long totalWorkcenter = getTotalWorkcenter(orgWorkcenter, workCentreId, plan.getLong("org_id"));
            // Without a total, the plan's own centre stands in, so totalworkcenter is filled even
            // when no total is found.
            plan.set("totalworkcenter", totalWorkcenter == null ? workCentreId : totalWorkcenter);
        }
        SaveServiceHelper.save(plans);
    }
}
