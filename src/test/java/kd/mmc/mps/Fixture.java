/*
 * Test helpers shared by the schedule tests. The constructor reseeds the store, and static helpers
 * turn local dates into midnight Date values, reload records and open forms with custom
 * parameters. plan() stores a schedule plan together with the order pool row its source points at.
 */
package kd.mmc.mps;

import static kd.bos.host.Start.record;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds a new store: a production org and another org, a total work centre T holding C1, a
 * centre C2 without total, a centre X of the other org, and the org's default plan scheme.
 */
class Fixture {
    final DynamicObject org;
    final DynamicObject otherOrg;
    final DynamicObject total;
    final DynamicObject centre;
    final DynamicObject centre2;
    final DynamicObject scheme;
    /**
     * Today at local midnight, the same form MPSScheduleUtils uses for schedule days.
     */
    final Date day = day(0);

    Fixture() {
        // Wipes all stored records so queries see only what this constructor seeds.
        ORM.reset();
        org = record("bos_org", "number", "P01", "fisproduction", true);
        otherOrg = record("bos_org", "number", "P02", "fisproduction", false);
        // Tests run as the production org unless they reset this.
        RequestContext.get().setOrgId(id(org));
        total = record("mpdm_workcentre", "number", "T", "createorg", org);
        centre = record("mpdm_workcentre", "number", "C1", "createorg", org, "totalworkcenter", total);
        centre2 = record("mpdm_workcentre", "number", "C2", "createorg", org);
        record("mpdm_workcentre", "number", "X", "createorg", otherOrg);
        scheme = record("mps_proplanschdef", "number", "S", "name", "Scheme", "createorg", org, "isdefaultsche", true);
    }

    static long id(DynamicObject obj) {
        // Assumes a Long primary key.
        return (Long) obj.getPkValue();
    }

    static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static Date date(String iso) {
        return Date.from(LocalDate.parse(iso).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static DynamicObject load(String entity, DynamicObject obj) {
        return ORM.load(entity, obj.getPkValue());
    }

    static FormView open(FormShowParameter parameter, String formId, Object... params) {
        parameter.setFormId(formId);
        // Params come as name/value pairs; an odd count fails on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.show(parameter);
    }

    /** A plan with entry rows of those sequences and an order pool row for its source "SO-billno". */
    DynamicObject plan(String billno, String status, DynamicObject workcentre, Date date, int... sequences) {
        // Uncancelled, unlocked, quantity 30 and source entry 1, so the order pool row created
        // below matches it on both source fields.
        DynamicObject plan = record("mps_scheduleplan", "billno", billno, "billstatus", status, "org", org,
                "workcentre", workcentre, "sheduledate", date, "cancel", false, "lock", false, "materiel", "M1",
                "sourcebillno", "SO-" + billno, "sourceentryseq", 1, "scheduleqty", 30);
        for (int sequence : sequences) {
            // No sequences means no entry rows.
            plan.getDynamicObjectCollection("entryentity").addNew().set("sequence", sequence);
        }
        SaveServiceHelper.save(new DynamicObject[] { plan });
        // The pool row starts with quantity 0 and no centre or date; submitting the plan fills
        // them.
        record("mps_orderpool", "sourcebillno", "SO-" + billno, "sourceentryseq", 1, "scheduleqty", 0);
        return plan;
    }
}
