/*
 * Dialog form that lets the user pick a work centre, a production date or both, and hands the
 * choice back to the form that opened it. registerListener hooks the work-centre field's F7
 * lookup, so beforeF7Select can limit the list to work centres allowed for the organization passed
 * in as the "org" custom parameter. When the "change" operation finishes, afterDoOperation reads
 * both fields. If both are empty it stops. Otherwise it returns only the filled ones to the parent
 * as a Base64-serialized map.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 *  生产订单排产 -- 指定资源排产
 *
 */
public class MpsScheduleAppointPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String WORKCENTRE = "workcentre";
    private static final String CHANGE = "change";
    private static final String DATE = "date";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);

        BasedataEdit workcentre = this.getControl(WORKCENTRE);
        workcentre.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        final FormOperate op = (FormOperate) afterDoOperationEventArgs.getSource();
        final String key = op.getOperateKey();
        if(CHANGE.equals(key)){

            // At least one of the two fields must be set; with both empty the user only sees a tip
            // and nothing is returned to the parent.
            if(this.getModel().getValue(WORKCENTRE) == null && this.getModel().getValue(DATE) == null ){
                this.getView().showTipNotification(ResManager.loadKDString("指定工作中心和指定生产日期不能同时为空。", "MpsScheduleAppointPlugin_1", "mmc-mps-formplugin"));
                return;
            }

            // Keys are "workcenter" (the selected work centre's id as a long) and "date". A key is
            // present only when its field has a value, so the parent must check for each one
            // separately.
            Map<String,Object> returnMessage = new HashMap<>(8);
            DynamicObject value = (DynamicObject) this.getModel().getValue(WORKCENTRE);
            if(value != null){
                long id = value.getLong("id");
                returnMessage.put("workcenter", id);
            }
            Object date = this.getModel().getValue(DATE);
            if(date != null){
                returnMessage.put("date", date);
            }
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnMessage));
        }
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event){

        final String key = event.getProperty().getName();
        // Only the work-centre lookup is filtered; F7 events for any other field pass through
        // unchanged.
        if( WORKCENTRE.equals(key)){
            // *--- 得到生产组织
            Object org = this.getView().getFormShowParameter().getCustomParam("org");

            // *--- 获取工作中心过滤条件
            QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", Long.parseLong(org.toString()));

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The filter is appended to the lookup list's existing filters rather than replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);
        }
    }

}
