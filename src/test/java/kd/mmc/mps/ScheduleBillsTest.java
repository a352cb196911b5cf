/*
 * Tests the schedule bills: the delivery-plan operation on the schedule order table list, batch
 * import into schedule plans, and what submit and unaudit write to plans, order tables and the
 * order pool. It also covers the sequence and total-centre helpers and MPSUtil.reloadDatas. Plans
 * and order pool rows come from Fixture.plan, and checks read stored state back through queries or
 * loads.
 */
package kd.mmc.mps;

import static kd.bos.host.Start.record;
import static kd.mmc.mps.Fixture.day;
import static kd.mmc.mps.Fixture.id;
import static kd.mmc.mps.Fixture.load;
import static kd.mmc.mps.Fixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

class ScheduleBillsTest {
    private final Fixture f = new Fixture();

    /**
     * Arguments alternate: a work centre, then that row's generate_deliveryins flag.
     */
    private DynamicObject sortDetail(DynamicObject org, Object... centreAndGenerated) {
        DynamicObject bill = record("mps_schedulesortdetail", "productorg", org);
        for (int i = 0; i < centreAndGenerated.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("workcenter", centreAndGenerated[i]);
            row.set("generate_deliveryins", centreAndGenerated[i + 1]);
        }
        ORM.create().save(bill);
        return bill;
    }

    private static FormView distrPlan(DynamicObject... bills) {
        FormView view = open(new ListShowParameter(), "mps_schedulesortdetail");
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Selects each row by bill id and row id, as the list would.
                view.select(bill.getPkValue(), row.getPkValue());
            }
        }
        view.invokeOperation("distrplan");
        return view;
    }

    @Test
    void deliveryPlanGroupsRowsByBillAndCentre() {
        // bill1 holds C1, C1, C2 and bill2 holds C1.
        DynamicObject bill1 = sortDetail(f.org, f.centre, false, f.centre, false, f.centre2, false);
        DynamicObject bill2 = sortDetail(f.org, f.centre, false);
        FormShowParameter exec = distrPlan(bill1, bill2).shownForms.get(0);

        assertEquals("pom_distrplan_exec", exec.getFormId());
        assertEquals(String.valueOf(id(f.org)), exec.getCustomParam("mainOrgId"));
        List<List<Long>> groups = new ArrayList<>();
        for (Row row : CachedDataSet.get((String) exec.getCustomParam("algoCacheId"))) {
            groups.add(List.of(row.getLong("entryentity.proscheid"), row.getLong("entryentity.workcenter")));
        }
        // The two C1 rows of bill1 collapse into one group: groups are per bill and centre, in
        // order of first appearance.
        assertEquals(List.of(List.of(id(bill1), id(f.centre)), List.of(id(bill1), id(f.centre2)), List.of(id(bill2), id(f.centre))), groups);

        FormView twoOrgs = distrPlan(bill1, sortDetail(f.otherOrg, f.centre2, false));
        // Rows from two orgs leave mainOrgId unset.
        assertNull(twoOrgs.shownForms.get(0).getCustomParam("mainOrgId"));
    }

    @Test
    void deliveryPlanRefusesRowsWithoutEntryOrAlreadyGenerated() {
        FormView view = open(new ListShowParameter(), "mps_schedulesortdetail");
        // Selecting the bill with row id 0, no real entry row, is refused with the empty-centre
        // message.
        view.select(id(sortDetail(f.org, f.centre, false)), 0L);
        view.invokeOperation("distrplan");
        assertEquals(List.of("存在分录工作中心为空的行，请重新选择。"), view.errors);

        // One generated row among the selection refuses the whole operation, and neither refusal
        // opens a form.
        FormView generated = distrPlan(sortDetail(f.org, f.centre, false, f.centre2, true));
        assertEquals(List.of("存在已产生配送指令的行，请重新选择。"), generated.errors);
        assertTrue(view.shownForms.isEmpty() && generated.shownForms.isEmpty());
    }

    private static JSONObject row(Object... pairs) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @Test
    void importChecksNewRowsAndKeepsLockedFieldsOnOverride() {
        // billno is the only field offered for matching existing bills on override.
        assertEquals(List.of("billno"), BatchImportPlugin.overrideFields("mps_scheduleplan").stream().map(ComboItem::getValue).collect(Collectors.toList()));
        DynamicObject type = record("bos_billtype", "number", "BT");
        JSONObject source = row("number", "BT");
        ImportLogger added = BatchImportPlugin.importData("mps_scheduleplan", "new", new ArrayList<>(List.of(
                row("rowNum", 1, "sourcebilltypeid", source, "materiel", "M2"),
                row("rowNum", 2, "sourcebilltypeid", source, "sourcebillno", "SO-9", "materiel", "M3"))));
        assertEquals(List.of("1: 数据行或者分录行存在必录项未录入：来源单据编号。"), added.getMessages());
        assertEquals(1, added.getFailed());
        List<DynamicObject> stored = QueryServiceHelper.query("mps_scheduleplan", "materiel, sourcebilltypeid", new QFilter[0]);
        assertEquals(1, stored.size());
        assertEquals("M3", stored.get(0).getString("materiel"));
        assertEquals(id(type), stored.get(0).getLong("sourcebilltypeid"));

        // A stored plan in status C that the override import then rewrites.
        DynamicObject audited = f.plan("MPS-1", "C", f.centre, f.day);
        ImportLogger override = BatchImportPlugin.importData("mps_scheduleplan", "overridenew", new ArrayList<>(List.of(
                row("rowNum", 1, "billno", "MPS-1", "materiel", "M9", "scheduleqty", 12))));
        DynamicObject plan = load("mps_scheduleplan", audited);
        // After override the status is back to A and scheduleqty takes the imported 12, but
        // materiel keeps M1 instead of the imported M9.
        assertEquals(List.of("A", "M1", 12), List.of(plan.get("billstatus"), plan.get("materiel"), plan.get("scheduleqty")));
        assertTrue(override.getMessages().isEmpty());
    }

    private static DynamicObject poolOf(DynamicObject plan) {
        // Matches on source bill number alone, which each Fixture plan makes unique.
        return QueryServiceHelper.queryOne("mps_orderpool", "workcentre, sheduledate, scheduleqty",
                new QFilter[] { new QFilter("sourcebillno", "=", plan.getString("sourcebillno")) });
    }

    @Test
    void submitSchedulesThePlanAndUnauditTakesItBack() {
        // Another submitted plan already holds sequence 3 in the same centre and day.
        f.plan("MPS-1", "B", f.centre, f.day, 3);
        DynamicObject plan = f.plan("MPS-2", "A", f.centre, f.day);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(plan.getPkValue());
        FormView view = open(parameter, "mps_scheduleplan");
        // cancelflex is hidden as soon as the bill opens.
        assertTrue(view.hidden.contains("cancelflex"));

        view.invokeOperation("submit");
        DynamicObject submitted = view.getModel().getDataEntity();
        assertEquals("B", submitted.getString("billstatus"));
        // The plan had no rows; submit adds one, numbered after the slot's max of 3.
        assertEquals(4, submitted.getDynamicObjectCollection("entryentity").get(0).get("sequence"));
        // C1 belongs to total T, so T is stamped.
        assertEquals(id(f.total), submitted.getLong("totalworkcenter"));
        DynamicObject scheduled = QueryServiceHelper.queryOne("mps_schedulesortdetail", "productorg, entryentity.workcenter, entryentity.sequence",
                new QFilter[] { new QFilter("entryentity.scheduleplan", "=", plan.getPkValue()) });
        assertEquals(List.of(id(f.org), id(f.centre), 4L), List.of(scheduled.getLong("productorg"),
                scheduled.getLong("entryentity.workcenter"), scheduled.getLong("entryentity.sequence")));
        // The pool takes the plan's centre, day and its own quantity 30.
        assertEquals(List.of(id(f.centre), f.day, 30), List.of(poolOf(plan).getLong("workcentre"),
                poolOf(plan).getDate("sheduledate"), poolOf(plan).get("scheduleqty")));

        view.invokeOperation("audit");
        // Unaudit takes the plan back to A and empties its entry rows, removes its order-table
        // row, zeroes the pool quantity and clears the pool centre.
        view.invokeOperation("unaudit");
        assertEquals("A", view.getModel().getDataEntity().getString("billstatus"));
        assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").isEmpty());
        assertNull(QueryServiceHelper.queryOne("mps_schedulesortdetail", "id",
                new QFilter[] { new QFilter("entryentity.scheduleplan", "=", plan.getPkValue()) }));
        assertEquals(List.of(BigDecimal.ZERO), List.of(poolOf(plan).get("scheduleqty")));
        assertNull(poolOf(plan).get("workcentre"));
    }

    @Test
    void sequencesFollowTheSlotAndTotalsFollowTheOrg() {
        f.plan("MPS-1", "B", f.centre, f.day, 2);
        f.plan("MPS-2", "B", f.centre2, day(1), 7);
        DynamicObject plan1 = f.plan("MPS-3", "A", f.centre, f.day);
        DynamicObject plan2 = f.plan("MPS-4", "A", f.centre, f.day, 9);
        DynamicObject[] plans = { load("mps_scheduleplan", plan1), load("mps_scheduleplan", plan2) };
        List<Long> ids = List.of(id(plan1), id(plan2));

        // No date list and centre 0 mean no override, so both plans use their own slot, C1 today.
        // Excluding the two plans leaves MPS-1's 2, and plan2's own 9 is ignored.
        Map<String, Integer> max = MPSScheduleUtils.getMaxLevelSequence(plans, ids, null, 0L);
        assertEquals(Map.of(id(f.centre) + "_" + LocalDate.now(), 2), max);
        MPSScheduleUtils.setMaxSeqNoByExitEntry(max, plans, false, null, null);
        // plan1 gets a new row numbered 3; plan2's single row is renumbered from 9 to 4.
        assertEquals(List.of(3, 4), List.of(plans[0].getDynamicObjectCollection("entryentity").get(0).get("sequence"),
                plans[1].getDynamicObjectCollection("entryentity").get(0).get("sequence")));

        List<Date> moved = List.of(day(1));
        // Moving both to C2 tomorrow: the only other plan there holds 7, so plan1 gets 8 and plan2
        // gets 9, and save=true stores them.
        MPSScheduleUtils.setMaxSeqNoByExitEntry(MPSScheduleUtils.getMaxLevelSequence(plans, ids, moved, id(f.centre2)),
                plans, true, day(1), id(f.centre2));
        assertEquals(8, load("mps_scheduleplan", plan1).getDynamicObjectCollection("entryentity").get(0).get("sequence"));
        assertEquals(9, load("mps_scheduleplan", plan2).getDynamicObjectCollection("entryentity").get(0).get("sequence"));

        Map<Long, Map<Long, Set<Long>>> totals = WorkcentreUtils.getOrgWorkcenter();
        assertEquals(id(f.total), WorkcentreUtils.getTotalWorkcenter(totals, id(f.centre), id(f.org)));
        // C2 has no total, and C1 is looked up under the wrong org, so both give null.
        assertNull(WorkcentreUtils.getTotalWorkcenter(totals, id(f.centre2), id(f.org)));
        assertNull(WorkcentreUtils.getTotalWorkcenter(totals, id(f.centre), id(f.otherOrg)));
    }

    @Test
    void reloadDatasReadsTheFirstOrgTheDateRangeAndEachCentreOnce() {
        DynamicObject plan1 = f.plan("MPS-1", "A", f.centre, day(-2));
        DynamicObject plan2 = f.plan("MPS-2", "A", f.centre, day(-5));
        // plan2 is moved to the other org and saved below.
        plan2.set("org", f.otherOrg);
        DynamicObject undated = f.plan("MPS-3", "A", f.centre2, null);
        ORM.create().save(plan2);
        long before = System.currentTimeMillis();
        Object[] datas = MPSUtil.reloadDatas(List.of(id(plan1), id(plan2), id(undated)));

        // datas[0] is the org of the first listed plan, not plan2's other org.
        assertEquals(id(f.org), datas[0]);
        // datas[1] holds each centre once, including the undated plan's C2.
        assertEquals(Set.of(id(f.centre), id(f.centre2)), datas[1]);
        // datas[2] is the earliest date, day -5, as epoch milliseconds; the undated plan doesn't
        // change it.
        assertEquals(day(-5).getTime(), datas[2]);
        // datas[3] is a current time taken during the call.
        assertTrue((Long) datas[3] >= before && (Long) datas[3] <= System.currentTimeMillis());
    }
}
