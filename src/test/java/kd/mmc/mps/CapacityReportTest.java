/*
 * Drives the capacity scheduling report (mps_capacityschedureport) and its detail report through
 * FormView. It checks the default filters and how a double-clicked period row becomes the detail's
 * date range and centre. It also checks that the opener's centre reaches the first query only,
 * that F7 lookups and queries with a blank prerequisite are refused, and that data sources and
 * centres come from the scheme. Each test gets its own Fixture, whose constructor resets the
 * store.
 */
package kd.mmc.mps;

import static kd.bos.host.Start.record;
import static kd.mmc.mps.Fixture.date;
import static kd.mmc.mps.Fixture.id;
import static kd.mmc.mps.Fixture.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

class CapacityReportTest {
    /**
     * JUnit builds a new instance per test method, so every test starts from a freshly seeded
     * store.
     */
    private final Fixture f = new Fixture();

    private static FormView report() {
        return open(new ReportShowParameter(), "mps_capacityschedureport");
    }

    /** Double-clicks a report row of that period and returns the detail report it opens. */
    private static FormView detailOf(FormView report, String cycle, String period, DynamicObject workcenter) {
        // Year is fixed at 2026; cycle_r holds the cycle kind and cycle_s the period within it.
        DynamicObject row = new DynamicObject("mps_capacityschedureport.row");
        row.set("year", "2026");
        row.set("cycle_r", cycle);
        row.set("cycle_s", period);
        row.set("workcenter_r", workcenter);
        ReportList list = report.getControl("reportlistap");
        list.getReportModel().getRows().add(row);
        // Double-clicks the row just appended, found by last index, so rows added by earlier calls
        // on the same report don't matter.
        report.doubleClick(list.getReportModel().getRows().size() - 1);
        return report.child;
    }

    private static List<Object> range(FormView detail) {
        return List.of(detail.getModel().getValue("begindate"), detail.getModel().getValue("enddate"));
    }

    @Test
    void reportDefaultsAndOpensTheDetailOfAMonth() {
        // The context org is the non-production one, yet the report is expected to default to the
        // production org P01.
        RequestContext.get().setOrgId(id(f.otherOrg));
        FormView report = report();
        LocalDate today = LocalDate.now();
        assertEquals(id(f.org), ((DynamicObject) report.getModel().getValue("org")).getLong("id"));
        assertEquals(id(f.scheme), ((DynamicObject) report.getModel().getValue("queryplan")).getLong("id"));
        assertEquals(List.of(date(today.withDayOfMonth(1).toString()), date(today.withDayOfMonth(today.lengthOfMonth()).toString())),
                List.of(report.getModel().getValue("begindate"), report.getModel().getValue("enddate")));

        // Month 3 of 2026 opens the detail from March 1 to 31, with the centre passed on as a
        // one-element list.
        FormView detail = detailOf(report, "mon", "3", f.centre);
        assertEquals("mps_capacityschedudetail", detail.getFormShowParameter().getFormId());
        assertEquals(List.of(date("2026-03-01"), date("2026-03-31")), range(detail));
        assertEquals(List.of(f.centre), detail.getModel().getValue("workcenter"));
    }

    @Test
    void periodsBecomeDateRanges() {
        // Fixed so the week expectation holds: week 10 is expected to run from Sunday 2026-02-22
        // to Saturday 2026-02-28.
        Locale.setDefault(Locale.US);
        FormView report = report();
        assertEquals(List.of(date("2026-02-22"), date("2026-02-28")), range(detailOf(report, "wek", "10", null)));
        assertEquals(List.of(date("2026-04-01"), date("2026-06-30")), range(detailOf(report, "qua", "2", null)));
        assertEquals(List.of(date("2026-03-15"), date("2026-03-15")), range(detailOf(report, "day", "3/15", null)));
        // An empty period keeps the report's own range, and with no centre the detail receives 0
        // as its workcenter parameter.
        FormView header = detailOf(report, "mon", "", null);
        assertEquals(List.of(report.getModel().getValue("begindate"), report.getModel().getValue("enddate")), range(header));
        assertEquals(0L, header.getFormShowParameter().getCustomParam("workcenter"));
    }

    @Test
    void detailPassesTheOpenersCentreToTheFirstQueryOnly() {
        FormView detail = open(new ReportShowParameter(), "mps_capacityschedudetail", "workcenter", id(f.centre));
        ReportQueryParam first = detail.query();
        assertEquals(id(f.centre), first.getCustomParam().get("workcenter"));
        // A second query no longer carries the opener's centre.
        assertNull(detail.query().getCustomParam());
    }

    @Test
    void reportsRefuseFiltersAndQueriesWithoutTheirPrerequisite() {
        for (String formId : List.of("mps_capacityschedureport", "mps_capacityschedudetail")) {
            FormView view = open(new ReportShowParameter(), formId);
            view.getModel().setValue("enddate", null);
            assertNull(view.query());
            view.getModel().setValue("queryplan", null);
            assertNull(view.f7("workcenter"));
            assertNull(view.f7("datasource"));
            assertNull(view.query());
            view.getModel().setValue("org", null);
            assertNull(view.f7("queryplan"));
            assertNull(view.query());
            // Trace: a blank end date gives 日期范围. With the scheme also blank, both F7s and the
            // query cite the scheme, not the date. With the org blank too, the scheme F7 and the
            // query cite the org. Each refused query reports one field, org before scheme before
            // date. The regex strips the empty-field wording and the full stop.
            assertEquals(List.of("日期范围", "请先选择查询方案", "请先选择查询方案", "查询方案", "请先选择组织", "组织"),
                    view.errors.stream().map(e -> e.replaceAll("(不能)?为空|。", "")).toList());
        }
    }

    @Test
    void dataSourcesAreTheSchemesCalculatedResources() {
        DynamicObject used = record("mps_resourceconfig", "number", "R1");
        DynamicObject unused = record("mps_resourceconfig", "number", "R2");
        DynamicObjectCollection orders = f.scheme.getDynamicObjectCollection("order_entryentity");
        orders.addNew().set("resourceconfig", used);
        // Only R1 is flagged for calculation, so R2 must not appear among the data sources.
        orders.get(0).set("isincalculate", true);
        orders.addNew().set("resourceconfig", unused);
        // The centre list comes from the scheme's work entries: C2 only, not C1 or T.
        f.scheme.getDynamicObjectCollection("workentry").addNew().set("workcenter", f.centre2);
        ORM.create().save(f.scheme);
        FormView view = report();
        assertEquals(List.of(used.getPkValue()), view.f7("datasource").stream().map(DynamicObject::getPkValue).toList());
        assertEquals(List.of(f.centre2.getPkValue()), view.f7("workcenter").stream().map(DynamicObject::getPkValue).toList());
    }
}
