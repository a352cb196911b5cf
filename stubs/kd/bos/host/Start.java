// Stand-in for the host platform (kd.bos): the start. Seeds a few records, opens bill mps_scheduleplan of one plan,
// runs submit through the project's plug-in and prints what the job wrote.
package kd.bos.host;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Start {
    public static void main(String[] args) {
        DynamicObject org = record("bos_org", "number", "P01", "name", "Plant 1", "fisproduction", true);
        RequestContext.get().setOrgId((Long) org.getPkValue());
        DynamicObject total = record("mpdm_workcentre", "number", "WC-T", "name", "Assembly", "createorg", org);
        DynamicObject centre = record("mpdm_workcentre", "number", "WC-1", "name", "Line 1", "createorg", org, "totalworkcenter", total);
        record("mps_proplanschdef", "number", "S01", "name", "Default", "createorg", org, "isdefaultsche", true);
        Date day = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject first = plan("MPS-001", "B", org, centre, day, "SO-1");
        first.getDynamicObjectCollection("entryentity").addNew().set("sequence", 1);
        SaveServiceHelper.save(new DynamicObject[] { first });
        DynamicObject second = plan("MPS-002", "A", org, centre, day, "SO-2");
        record("mps_orderpool", "sourcebillno", "SO-1", "sourceentryseq", 1, "orderqty", 30, "scheduleqty", 30, "workcentre", centre);
        record("mps_orderpool", "sourcebillno", "SO-2", "sourceentryseq", 1, "orderqty", 30);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("mps_scheduleplan");
        parameter.setPkId(second.getPkValue());
        FormView view = FormView.show(parameter);
        view.invokeOperation("submit");

        DynamicObject plan = view.getModel().getDataEntity();
        System.out.println("plan " + plan.getString("billno") + ": status " + plan.getString("billstatus")
                + ", entry sequence " + plan.getDynamicObjectCollection("entryentity").get(0).get("sequence")
                + ", total work centre " + plan.getDynamicObject("totalworkcenter").getString("number"));
        System.out.println("schedule order table row: " + QueryServiceHelper.queryOne("mps_schedulesortdetail",
                "billno, entryentity.scheduleplan, entryentity.workcenter, entryentity.sequence",
                new QFilter[] { new QFilter("entryentity.scheduleplan", "=", plan.getPkValue()) }).getValues());
        System.out.println("order pool row: " + ORM.query("mps_orderpool", "sourcebillno, workcentre, sheduledate, scheduleqty",
                new QFilter[] { new QFilter("sourcebillno", "=", "SO-2") }).get(0).getValues());
    }

    private static DynamicObject plan(String billno, String status, DynamicObject org, DynamicObject centre, Date day, String source) {
        return record("mps_scheduleplan", "billno", billno, "billstatus", status, "org", org, "workcentre", centre,
                "sheduledate", day, "cancel", false, "lock", false, "sourcebillno", source, "sourceentryseq", 1, "scheduleqty", 30);
    }

    /** Saves a record of the entity from field/value pairs. */
    public static DynamicObject record(String entity, Object... pairs) {
        DynamicObject record = new DynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            record.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { record });
        return record;
    }
}
