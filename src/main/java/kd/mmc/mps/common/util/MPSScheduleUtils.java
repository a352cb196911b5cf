/*
 * Static helpers around schedule plans (mps_scheduleplan): org lookups, month bounds, per-slot
 * sequence numbering, and writing submitted plans into the schedule order tables
 * (mps_schedulesortdetail) and the order pool. A slot is a work centre plus a calendar day, keyed
 * "centreId_yyyy-MM-dd" by slotKey. getMaxLevelSequence builds each slot's maximum from other
 * plans, and setMaxSeqNoByExitEntry continues numbering from it. Both calls must get the same date
 * and work-centre override, or the keys miss and numbering restarts at 1. Days are converted in
 * the system default time zone and land at local midnight.
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 排产计划帮助类
 */
public class MPSScheduleUtils {

    private static final String SCHEDULE_PLAN = "mps_scheduleplan";
    private static final String SORT_DETAIL = "mps_schedulesortdetail";
    /**
     * Any other operation key makes writeSchedule only remove rows and makes writeOrderPool clear
     * the pool fields.
     */
    private static final String SUBMIT = "submit";

    public static List<Long> getHasPermOrg(String entity, String appId) {
        return PermissionServiceHelper.getPermOrgs(RequestContext.get().getUserId(), appId, entity);
    }

    /**
     * Keeps the ids whose bos_org row has fisproduction set; ids with no such row are dropped, and
     * duplicates collapse in the set.
     */
    public static Set<Long> getProductOrg(List<Long> orgIds) {
        Set<Long> productOrg = new HashSet<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                new QFilter("id", "in", orgIds), new QFilter("fisproduction", "=", true)})) {
            productOrg.add(org.getLong("id"));
        }
        return productOrg;
    }

    /**
     * The org's default plan scheme, or null.
     */
    public static DynamicObject getPlanProgram(Long orgId) {
        return QueryServiceHelper.queryOne("mps_proplanschdef", "id,number,name", new QFilter[]{
                new QFilter("createorg", "=", orgId), new QFilter("isdefaultsche", "=", true)});
    }

    public static Date getFirstDayOfMonth(Date date) {
        return toDate(toDay(date).withDayOfMonth(1));
    }

    /**
     * The result is midnight at the start of the month's last day, e.g. any date in February 2028
     * gives 2028-02-29 00:00 local time, not the end of that day.
     */
    public static Date getLastDayOfMonth(Date date) {
        return toDate(toDay(date).with(TemporalAdjusters.lastDayOfMonth()));
    }

    public static DynamicObject[] getSuccessPlan(List<Object> ids) {
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(SCHEDULE_PLAN));
    }

    /**
     * The highest entry sequence of the other plans in each plan's slot (work centre and day), keyed
     * "workCentreId_yyyy-MM-dd". A given work centre (not 0) or first date replaces the plan's own.
     */
    public static Map<String, Integer> getMaxLevelSequence(DynamicObject[] plans, List<Long> idList, List<Date> dates,
                                                           Long workCentreId) {
        // Only the first date counts; a null or empty list leaves each plan on its own
        // sheduledate.
        Date date = dates == null || dates.isEmpty() ? null : dates.get(0);
        Map<String, Integer> maxSequence = new HashMap<>(plans.length);
        for (DynamicObject plan : plans) {
            long centre = slotCentre(plan, workCentreId);
            LocalDate day = slotDay(plan, date);
            // Starting at 0 means an empty slot yields 0, so the first renumbered row gets 1.
            int max = 0;
            // Each result row is one entry row, so the max runs over every row of every other plan
            // dated in [day 00:00, next day 00:00); idList excludes the plans being renumbered so
            // their old sequences don't count.
            for (DynamicObject other : QueryServiceHelper.query(SCHEDULE_PLAN, "entryentity.sequence", new QFilter[]{
                    new QFilter("workcentre", "=", centre), new QFilter("sheduledate", ">=", toDate(day)),
                    new QFilter("sheduledate", "<", toDate(day.plusDays(1))), new QFilter("id", "not in", idList)})) {
                max = Math.max(max, (int) other.getLong("entryentity.sequence"));
            }
            // Plans sharing a slot write the same key; e.g. another plan in centre C today with
            // row 2 gives "C_<today>" -> 2, whatever sequences the listed plans hold.
            maxSequence.put(slotKey(plan, date, workCentreId), max);
        }
        return maxSequence;
    }

    /**
     * Numbers each plan's entry rows on from its slot's max, adding a row to a plan without one.
     */
    public static void setMaxSeqNoByExitEntry(Map<String, Integer> maxSequence, DynamicObject[] plans, boolean save,
                                              Date changeDate, Long workCentreId) {
        for (DynamicObject plan : plans) {
            String slot = slotKey(plan, changeDate, workCentreId);
            // A slot missing from the map starts at 0, which happens when changeDate or
            // workCentreId differ from the values that built the map.
            int sequence = maxSequence.getOrDefault(slot, 0);
            DynamicObjectCollection entries = plan.getDynamicObjectCollection("entryentity");
            if (entries.isEmpty()) {
                // Every plan leaves with at least one row, since writeSchedule reads row 0's
                // sequence.
                entries.addNew();
            }
            for (DynamicObject entry : entries) {
                entry.set("sequence", ++sequence);
            }
            // Writing the last number back lets the next plan in the same slot continue: with max
            // 2 and two one-row plans, they get 3 and 4.
            maxSequence.put(slot, sequence);
        }
        if (save) {
            SaveServiceHelper.save(plans);
        }
    }

    /**
     * Takes the plans' rows out of the schedule order tables; on submit each plan gets a row in the
     * table of its org and day.
     */
    public static void writeSchedule(DynamicObject[] plans, String operateKey) {
        List<Object> planIds = Arrays.stream(plans).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Finds every table holding a row of any of these plans, in any org or day.
        DynamicObject[] tables = BusinessDataServiceHelper.load(SORT_DETAIL, "id",
                new QFilter[]{new QFilter("entryentity.scheduleplan", "in", planIds)});
        for (DynamicObject table : tables) {
            // Removing old rows first keeps a resubmitted plan from appearing twice; this runs for
            // every operation, not only submit.
            table.getDynamicObjectCollection("entryentity").removeIf(row -> planIds.contains(row.get("scheduleplan")));
        }
        SaveServiceHelper.save(tables);
        if (!SUBMIT.equals(operateKey)) {
            return;
        }
        for (DynamicObject plan : plans) {
            long orgId = plan.getLong("org_id");
            // Normalised to local midnight so it matches the sheduledate stored on tables created
            // below.
            Date day = toDate(toDay(plan.getDate("sheduledate")));
            // Looked up inside the loop after each save, so a second plan of the same org and day
            // lands in the table the first one created.
            DynamicObject[] found = BusinessDataServiceHelper.load(SORT_DETAIL, "id", new QFilter[]{
                    new QFilter("productorg", "=", orgId), new QFilter("sheduledate", "=", day)});
            DynamicObject table = found.length > 0 ? found[0] : new DynamicObject(SORT_DETAIL);
            if (found.length == 0) {
                table.set("billno", CodeRuleServiceHelper.getNumber(SORT_DETAIL, table, String.valueOf(orgId)));
                table.set("productorg", orgId);
                table.set("sheduledate", day);
            }
            DynamicObject row = table.getDynamicObjectCollection("entryentity").addNew();
            row.set("scheduleplan", plan.getPkValue());
            row.set("workcenter", plan.getLong("workcentre_id"));
            // Needs the plan to have an entry row, which setMaxSeqNoByExitEntry guarantees.
            row.set("sequence", plan.getDynamicObjectCollection("entryentity").get(0).get("sequence"));
            row.set("generate_deliveryins", false);
            SaveServiceHelper.save(new DynamicObject[]{table});
        }
    }

    /**
     * On submit the order pool row of each plan's source takes the plan's work centre, date and
     * quantity (planQty's when given); otherwise they are cleared.
     */
    public static void writeOrderPool(DynamicObject[] plans, String operateKey, Map<Long, BigDecimal> planQty) {
        boolean submit = SUBMIT.equals(operateKey);
        for (DynamicObject plan : plans) {
            // Pool rows are matched on source bill number and source entry sequence together.
            DynamicObject[] pools = BusinessDataServiceHelper.load("mps_orderpool", "id", new QFilter[]{
                    new QFilter("sourcebillno", "=", plan.getString("sourcebillno")),
                    new QFilter("sourceentryseq", "=", plan.get("sourceentryseq"))});
            for (DynamicObject pool : pools) {
                pool.set("workcentre", submit ? plan.getLong("workcentre_id") : null);
                pool.set("sheduledate", submit ? plan.getDate("sheduledate") : null);
                // Any other operation zeroes the quantity; on submit a given planQty map is looked
                // up by plan id, otherwise the plan's own scheduleqty is copied.
                pool.set("scheduleqty", !submit ? BigDecimal.ZERO
                        : planQty != null ? planQty.get(plan.getLong("id")) : plan.get("scheduleqty"));
            }
            SaveServiceHelper.save(pools);
        }
    }

    private static long slotCentre(DynamicObject plan, Long workCentreId) {
        // Null and 0 both mean no override.
        return workCentreId != null && workCentreId != 0 ? workCentreId : plan.getLong("workcentre_id");
    }

    private static LocalDate slotDay(DynamicObject plan, Date date) {
        return toDay(date == null ? plan.getDate("sheduledate") : date);
    }

    private static String slotKey(DynamicObject plan, Date date, Long workCentreId) {
        return slotCentre(plan, workCentreId) + "_" + slotDay(plan, date);
    }

    private static LocalDate toDay(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
