/*
 * Tests the schedule dialogs through FormView: starting a calculation, assigning a resource,
 * running order and time calculation, marking a status with a return reason, and changing plans'
 * centre and date. It also covers the mistakes each dialog refuses. Parameters go in and results
 * come back as base64-serialized collections or a JSON id list, and each test checks what the
 * dialog returns or what it stored.
 */
package kd.mmc.mps;

import static kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64;
import static kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64;
import static kd.bos.host.Start.record;
import static kd.mmc.mps.Fixture.day;
import static kd.mmc.mps.Fixture.id;
import static kd.mmc.mps.Fixture.load;
import static kd.mmc.mps.Fixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ScheduleDialogsTest {
    private final Fixture f = new Fixture();

    private static List<Object> ids(List<DynamicObject> objs) {
        return objs.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void startCalculationStoresTheLogAndOpensIt() {
        FormView view = open(new FormShowParameter(), "mps_schedulecalc");
        // The scheme's id is set directly, and the stored log is expected under org P01.
        view.getModel().setValue("plangram", id(f.scheme));
        view.invokeOperation("startcaculate");

        DynamicObject log = QueryServiceHelper.queryOne("mrp_caculate_log", "id, number, calculatestatus, createorg", new QFilter[0]);
        assertEquals("A", log.getString("calculatestatus"));
        assertNotNull(log.getString("number"));
        assertEquals(id(f.org), log.getLong("createorg"));
        // The dialog closes itself and opens the new log bill by its id.
        assertTrue(view.closed);
        assertEquals(log.getPkValue(), ((BillShowParameter) view.shownForms.get(0)).getPkId());
    }

    @Test
    void assignResourceListsTheOrgsCentresAndReturnsTheChoice() {
        FormView view = open(new FormShowParameter(), "mps_scheduleappoint", "org", String.valueOf(id(f.org)));
        // All three centres of P01, the total T included, are offered; X of the other org is not.
        assertEquals(List.of(f.total.getPkValue(), f.centre.getPkValue(), f.centre2.getPkValue()), ids(view.f7("workcentre")));

        view.getModel().setValue("workcentre", id(f.centre));
        view.invokeOperation("change");
        // The choice comes back under the key workcenter, holding the id.
        assertEquals(Map.of("workcenter", id(f.centre)), deSerializeFromBase64((String) view.returnedData));
    }

    @Test
    void orderThenTimeCalculationRunThroughRedisAndReturnTheIds() {
        // A non-default scheme of the other org, which the scheme F7 must leave out.
        record("mps_proplanschdef", "number", "S2", "createorg", f.otherOrg);
        DynamicObject plan = f.plan("MPS-1", "B", f.centre, f.day);
        String idList = serializeToBase64(new ArrayList<>(List.of(id(plan))));
        FormView view = open(new FormShowParameter(), "mps_schedulecalcsort",
                "orgIds", serializeToBase64(new HashSet<>(Set.of(id(f.org)))), "idList", idList);
        // The org's default scheme is preselected.
        assertEquals(id(f.scheme), ((DynamicObject) view.getModel().getValue("plangram")).getLong("id"));
        assertEquals(List.of(f.scheme.getPkValue()), ids(view.f7("plangram")));

        // Choice 1 runs both calculations, the mps_scheduleplan_pre run and then mps_genworktime,
        // each leaving a log in status A.
        view.getModel().setValue("radiogroupfield", "1");
        view.click("calc");
        List<String> logs = ORM.query("mrp_caculate_log", "operatmodekey, calculatestatus", new QFilter[0]).stream()
                .map(l -> l.getString("operatmodekey") + " " + l.getString("calculatestatus")).collect(Collectors.toList());
        assertEquals(List.of("mps_scheduleplan_pre A", "mps_genworktime A"), logs);
        assertEquals(List.of("排产顺序表计算完成。", "上线时间计算完成。"), view.tips);
        // The id list comes back as the same serialized string it was given.
        assertEquals(idList, view.returnedData);
        assertTrue(view.closed);
    }

    @Test
    void makeStatusAsksAReasonOnlyForAReturn() {
        FormView view = open(new FormShowParameter(), "mps_schedulemakestatus");
        // The reason panel starts hidden.
        assertTrue(view.hidden.contains("flexpanelap2"));
        view.getModel().setValue("radiogroupfield", "2");
        assertFalse(view.hidden.contains("flexpanelap2"));
        assertTrue(((TextEdit) view.getControl("renturnreason")).isMustInput());
        // Choice 2 without a reason is refused, with nothing returned.
        assertNull(view.invokeOperation("markstatus"));
        assertEquals(List.of("Field renturnreason is mandatory."), view.errors);
        assertNull(view.returnedData);

        view.getModel().setValue("renturnreason", "rework");
        view.invokeOperation("markstatus");
        // With a reason given, both the choice and the reason come back.
        assertEquals(Map.of("radiogroupfield", "2", "renturnreason", "rework"), deSerializeFromBase64((String) view.returnedData));

        view.getModel().setValue("radiogroupfield", "1");
        assertTrue(view.hidden.contains("flexpanelap2"));
        assertFalse(((TextEdit) view.getControl("renturnreason")).isMustInput());
        view.getModel().setValue("renturnreason", " ");
        view.invokeOperation("markstatus");
        // Back on choice 1 the reason field is hidden and optional, and the returned map holds
        // only the choice, although the field still holds a space.
        assertEquals(Map.of("radiogroupfield", "1"), deSerializeFromBase64((String) view.returnedData));
    }

    private DynamicObject order(DynamicObject... entries) {
        DynamicObject order = record("pom_mftorder", "billno", "MO-1");
        for (DynamicObject entry : entries) {
            // Attaches the given tree entries to one manufacturing order, MO-1, and saves it.
            order.getDynamicObjectCollection("treeentryentity").add(entry);
        }
        ORM.create().save(order);
        return order;
    }

    private FormView change(List<DynamicObject> plans, Set<Long> orderEntries) {
        // The dialog is told its org, the plans' current centre C2, the plan ids as a JSON array
        // and the linked order entry ids as a serialized set.
        return open(new FormShowParameter(), "mps_scheduleplanchange", "org", String.valueOf(id(f.org)),
                "workcentre", String.valueOf(id(f.centre2)), "data", JSON.toJSONString(ids(plans)),
                "manuentryid", serializeToBase64(new HashSet<>(orderEntries)));
    }

    @Test
    void changeMovesPlansAndTheirOrders() {
        DynamicObject entry1 = new DynamicObject("pom_mftorder.treeentryentity");
        DynamicObject entry2 = new DynamicObject("pom_mftorder.treeentryentity");
        order(entry1, entry2);
        DynamicObject plan1 = f.plan("MPS-1", "A", f.centre2, f.day, 1);
        DynamicObject plan2 = f.plan("MPS-2", "A", f.centre2, f.day, 2);
        // Links each plan to one order entry through downstreamentryid.
        plan1.set("downstreamentryid", entry1.getPkValue());
        plan2.set("downstreamentryid", entry2.getPkValue());
        ORM.create().save(plan1);
        ORM.create().save(plan2);
        // A submitted plan at C1 tomorrow holds sequence 4, the max the moved plans must follow.
        f.plan("MPS-3", "B", f.centre, day(1), 4);
        FormView view = change(List.of(plan1, plan2), Set.of(id(entry1), id(entry2)));
        // All three centres of the org are offered as targets.
        assertEquals(List.of(f.total.getPkValue(), f.centre.getPkValue(), f.centre2.getPkValue()), ids(view.f7("changecentre")));

        view.getModel().setValue("changecentre", id(f.centre));
        view.getModel().setValue("changedate", day(1));
        assertNotNull(view.invokeOperation("change"));

        int sequence = 5;
        for (DynamicObject plan : List.of(plan1, plan2)) {
            DynamicObject moved = load("mps_scheduleplan", plan);
            assertEquals(id(f.centre), moved.getLong("workcentre"));
            assertEquals(id(f.total), moved.getLong("totalworkcenter"));
            assertEquals(day(1), moved.getDate("sheduledate"));
            // plan1 takes 5 and plan2 takes 6, after the other plan's 4, and their totals become
            // T.
            assertEquals(sequence++, moved.getDynamicObjectCollection("entryentity").get(0).get("sequence"));
            DynamicObject pool = QueryServiceHelper.queryOne("mps_orderpool", "workcentre, sheduledate",
                    new QFilter[] { new QFilter("sourcebillno", "=", plan.getString("sourcebillno")) });
            assertEquals(id(f.centre), pool.getLong("workcentre"));
            assertEquals(day(1), pool.getDate("sheduledate"));
        }
        for (DynamicObject entry : QueryServiceHelper.query("pom_mftorder", "treeentryentity.workcenter, treeentryentity.planbegintime", new QFilter[0])) {
            // Order entries take the total T, not the centre C1, and start on the new day.
            assertEquals(id(f.total), entry.getLong("treeentryentity.workcenter"));
            assertEquals(day(1), entry.getDate("treeentryentity.planbegintime"));
        }
        // One change log per moved plan.
        assertEquals(2, QueryServiceHelper.query("mps_operatelog", "id", new QFilter[] { new QFilter("operatenum", "=", "change") }).size());
    }

    @Test
    void dialogsRefuseHarmlessMistakes() {
        FormView appoint = open(new FormShowParameter(), "mps_scheduleappoint", "org", String.valueOf(id(f.org)));
        appoint.invokeOperation("change");
        // Neither a centre nor a date: a tip, and nothing returned.
        assertEquals(List.of("指定工作中心和指定生产日期不能同时为空。"), appoint.tips);
        assertNull(appoint.returnedData);

        DynamicObject plan = f.plan("MPS-1", "A", f.centre2, f.day, 1);
        FormView neither = change(List.of(plan), Set.of());
        assertNull(neither.invokeOperation("change"));
        // The change dialog reports the same case as an error and returns null.
        assertEquals(List.of("变更工作中心和排产日期不能同时为空。"), neither.errors);

        plan.set("downstreamentryid", 42L);
        ORM.create().save(plan);
        // Entry 42 belongs to no order, so the change fails: the plan stays on C2, the message
        // names the entry, and the dialog closes.
        FormView failed = change(List.of(plan), Set.of(42L));
        failed.getModel().setValue("changecentre", id(f.centre));
        assertNull(failed.invokeOperation("change"));
        assertEquals(id(f.centre2), load("mps_scheduleplan", plan).getLong("workcentre"));
        assertEquals(List.of("No production order holds entry 42. "), failed.messages);
        assertTrue(failed.closed);

        // With the default flag off, choice 2 stops with a tip instead of calculating.
        f.scheme.set("isdefaultsche", false);
        ORM.create().save(f.scheme);
        FormView calc = open(new FormShowParameter(), "mps_schedulecalcsort", "orgIds", serializeToBase64(new HashSet<>(Set.of(id(f.org)))),
                "idList", serializeToBase64(new ArrayList<>(List.of(id(plan)))));
        calc.getModel().setValue("radiogroupfield", "2");
        calc.click("calc");
        assertEquals(List.of("当前生产组织没有审核可用的默认排产计划方案。"), calc.tips);
    }
}
