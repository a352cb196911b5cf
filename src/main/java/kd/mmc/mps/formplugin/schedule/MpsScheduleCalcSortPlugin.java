/*
 * Dialog that runs priority (sort) calculation and time-sequence calculation for the schedule rows
 * whose ids the opener passes as a Base64-serialized "idList". The opener also passes "orgIds", a
 * serialized set of organization ids, and "isCalcLock". The first org of that set drives both the
 * default schedule scheme chosen on create and the filter on the scheme lookup. Clicking "calc"
 * runs the sort calculation only when option "1" is chosen and the time calculation on every
 * click, both with the chosen scheme. It then returns the original serialized id list to the
 * parent and closes.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.formplugin.schedule.v1.MPSUtil;

/**
 * 优先级计算与时序计算
 *
 */
public class MpsScheduleCalcSortPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("calc");
        BasedataEdit plangram = this.getControl("plangram");
        plangram.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置默认排产方案
        HashSet<Long> orgIds = (HashSet) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("orgIds"));
        if (orgIds.size() > 0) {
            // Takes whichever org the set yields first and looks for that org's scheme flagged as
            // default. With several orgs, which one is used depends on the set's iteration order.
            // If no scheme is flagged, the scheme field stays empty.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mps_proplanschdef", "id", new QFilter[]{new QFilter("createorg", "=", orgIds.toArray()[0]).and("isdefaultsche", "=", true)});
            if (dynamicObject != null) {
                this.getModel().setValue("plangram", dynamicObject.get("id"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();

        if ("calc".equals(key)) {
            List<Long> idList = (List<Long>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("idList"));
            // Option "1" adds the priority calculation; any other value runs only the time
            // calculation below.
            String radiogroupfield = this.getModel().getValue("radiogroupfield").toString(); // 计算选项
            // 优先级计算
            if ("1".equals(radiogroupfield)) {
                // The lock flag comes from the opener, not from this form, and is used only by the
                // sort calculation.
                Boolean isCalcLock = (Boolean) this.getView().getFormShowParameter().getCustomParam("isCalcLock");
                // 排产方案
                DynamicObject plangram = (DynamicObject) this.getModel().getValue("plangram");
                MPSUtil.startSortCalc(this.getView(), idList, isCalcLock, plangram);
            }

            // 时序计算
            DynamicObject plangram = (DynamicObject) this.getModel().getValue("plangram");
            MPSUtil.startTimeCalc(this.getView(), idList, plangram);
            // Returns the same Base64 string received as "idList", not the deserialized list, so
            // the parent gets back exactly what it sent.
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getCustomParam("idList"));
            this.getView().close();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "plangram")) {
            Object orgId = this.getView().getFormShowParameter().getCustomParam("orgIds");
            // Here "orgIds" is decoded through toString on the raw parameter, the same serialized
            // form that afterCreateNewData casts to String.
            Set<Long> orgIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(orgId.toString());
            Long[] longs = orgIds.toArray(new Long[0]);

            // Restricts the scheme lookup to schemes available to the first org of the set, the
            // same org whose default afterCreateNewData looks up.
            QFilter mps_proplanschdef = BaseDataServiceHelper.getBaseDataFilter("mps_proplanschdef", longs[0]);

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
        }
    }
}
