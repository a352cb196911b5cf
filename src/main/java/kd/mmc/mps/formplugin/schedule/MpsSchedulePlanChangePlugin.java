/*
 * Backs the dialog that moves a batch of schedule plans to another work centre, another schedule
 * date, or both. The opening parameters supply the org, the current work centre, the plan ids as
 * JSON and, optionally, a Base64-serialized set of production order entry ids. afterBindData
 * copies the org and work centre into the model, and the F7 listener uses that org to limit the
 * target work-centre list. On the change operation, beforeDoOperation changes the loaded plans in
 * memory and asks the production order service to apply the same change to the linked order
 * entries. It then drops plans whose order change failed, saves the rest, rewrites the order pool
 * and writes one operate log per saved plan.
 */
package kd.mmc.mps.formplugin.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.fs.util.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.business.helper.OperateLogHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

/**
 * 排产计划单变更工作中心插件
 *
 */
public class MpsSchedulePlanChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MpsSchedulePlanChangePlugin.class);
    /**
     * Operation key of the dialog's change button; it is also stored as operatenum in each operate
     * log entry.
     */
    private static final String CHANGE = "change";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //编辑目标工作中心绑定事件
        BasedataEdit changecentre = this.getControl("changecentre");
        // The plugin itself receives this event, so beforeF7Select must handle the changecentre
        // key before the work-centre list opens.
        changecentre.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        /**
         字段带入
         */
        Long org = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("org"));
        Long workCentre = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("workcentre"));
        getModel().setValue("workcentre", workCentre);
        getModel().setValue("org", org);
        // updateView pushes the values just set into the shown controls; beforeF7Select later
        // reads org from the model to filter work centres.
        getView().updateView("workcentre");
        getView().updateView("org");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // Only the change operation is handled here; any other operation key passes through
        // untouched.
        if (CHANGE.equals(key)) {
            logger.info("mmc-MPSSchedulePlanChange begin from change operation");
            List<Map<String, Object>> fieldsMapList = new ArrayList<>(16);
            String jsonStr = (String) getView().getFormShowParameter().getCustomParam("data");
            // The data param is a JSON array of schedule plan ids, for example [101,102]. It
            // drives the load filter below and the reload after saving.
            List<Long> idList = SerializationUtils.fromJsonStringToList(jsonStr, Long.class);
            DynamicObject changeWorkCentre = null;
            if (this.getModel().getValue("changecentre") != null) {
                changeWorkCentre = (DynamicObject) this.getModel().getValue("changecentre");
            }
            Date changeDate = null;
            if (this.getModel().getValue("changedate") != null) {
                changeDate = (Date) this.getModel().getValue("changedate");
            }
            // At least one of the two targets must be chosen. With both empty, the operation stops
            // here with a business exception before anything is loaded.
            if (changeWorkCentre == null && changeDate == null) {
                throw new KDBizException(ResManager.loadKDString("变更工作中心和排产日期不能同时为空。", "MpsSchedulePlanListPlugin_23",
                        "mmc-mps-formplugin"));
            }
            // 查询出所有生产订单分录id
            Set<Long> manuentryids = new HashSet<>(idList.size());
            // When the param is absent the set stays empty. That skips the production order call
            // and keeps planbegintime out of the change info.
            Object manuentryidObj = getView().getFormShowParameter().getCustomParam("manuentryid");
            if (manuentryidObj != null) {
                manuentryids = (Set<Long>) SerializationUtils.deSerializeFromBase64(manuentryidObj.toString());
            }
            if (changeWorkCentre != null || changeDate != null) {
                List<DynamicObject> canChangeObjs = new ArrayList<>(16);
                // Loads the fields the change overwrites, the entry fields used by the sequence
                // helpers, and billno and org, which are read for the logs.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mps_scheduleplan", "id, org, billno, "
                        + "workcentre, sheduledate,totalworkcenter,entryentity,entryentity.sequence,entryentity"
                        + ".serialno,entryentity.ontime,entryentity.instocktime,productionid,scheduleqty,putinqty",
                        new QFilter[]{new QFilter("id", "in", idList)});
                // Zero stands for no work-centre change; the loop below and the sequence helpers
                // receive it that way.
                long workCentreId = 0L;
                if (changeWorkCentre != null) {
                    workCentreId = changeWorkCentre.getLong("id");
                }
                //调生产订单更新交期修改关联单据的开始日期，传参:生产订单分录id与变更信息
                Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo = new HashMap<>(16);
                // This single change-info map is shared by every plan and every order entry. Each
                // entry id is mapped to this same object, so whatever the last processed plan
                // writes is what the order service sees for all of them.
                Map<String, Object> innerMap = new HashMap<>(16);
                //获取最大工序号
                List<Date> dateList = new ArrayList<>(8);
                if (changeDate != null) {
                    dateList.add(changeDate);
                }
                // Both sequence helpers run on the loaded plans before their work centre and date
                // are overwritten below, and they receive the targets as arguments.
                Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(dynamicObjects,
                        idList, dateList, workCentreId);
                MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence, dynamicObjects,
                        false, changeDate, workCentreId);
                //组织对应的总工作中心
                Map<Long, Map<Long, Set<Long>>> orgWorkcenter = WorkcentreUtils.getOrgWorkcenter();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long orgId = dynamicObject.getDynamicObject("org").getLong("id");
                    // With a new work centre, the plan's total work centre defaults to that same
                    // centre. If the org mapping gives a total work centre, that one is stored
                    // instead, and the centre sent to the order service follows it when its object
                    // loads. Example: target 501 with total 500 in the plan's org stores
                    // workcentre 501 and totalworkcenter 500, and sends centre 500.
                    if (workCentreId != 0) {
                        Long totalWorkcenter = WorkcentreUtils.getTotalWorkcenter(orgWorkcenter, workCentreId, orgId);
                        dynamicObject.set("workcentre", workCentreId);
                        //总工作中心跟该工作中心一致
                        dynamicObject.set("totalworkcenter", workCentreId);
                        innerMap.put("workcenter", changeWorkCentre);
                        //总工作中心存在，更新对应的总工作中心
                        if (totalWorkcenter != null) {
                            dynamicObject.set("totalworkcenter", totalWorkcenter);
                            DynamicObject workCenter = WorkcentreUtils.getWorkCenter(totalWorkcenter);
                            if (workCenter != null) {
                                innerMap.put("workcenter", workCenter);
                            }
                        }

                    }
                    if (changeDate != null) {
                        dynamicObject.set("sheduledate", changeDate);
                        // Without linked order entries only the plan's date changes; planbegintime
                        // is added to the change info only when order entries exist.
                        if (manuentryids == null || manuentryids.size() == 0) {
                            //下游非生产订单
                        } else {
                            innerMap.put("planbegintime", changeDate);
                        }
                    }
                    canChangeObjs.add(dynamicObject);
                    // Every order entry id from the dialog is registered once. The containsKey
                    // check keeps the first mapping, which is the same shared map anyway.
                    if (manuentryids == null || manuentryids.size() == 0) {
                        // 如果生产订单分录为空，不调生产订单
                    } else {
                        for (Long manuentryid : manuentryids) {
                            if (!orderEntryIdAndChangeInfo.containsKey(manuentryid)) {
                                orderEntryIdAndChangeInfo.put(manuentryid, innerMap);
                            }
                        }
                    }
                }
                //如果生产订单修改交期结果，不成功，则不允许该排产计划单变更
                Set<Long> failedSet = new HashSet<>(16);
                StringBuilder message_orderChange = new StringBuilder();
                // The order service is called only when there are order entries. It receives a map
                // from entry id to change info plus the order entity name, and returns a result
                // map keyed by entry id.
                if (orderEntryIdAndChangeInfo.size() > 0) {
                    long begintime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin invok IMftOrderService-xOrderByOrderEntryIdNew");
                    Map<Long, Map<String, Object>> orderChangeResults = (Map<Long, Map<String, Object>>)
                            DispatchServiceHelper.invokeBizService("bd", "mpdm",
                                    "IMftOrderService", "xOrderByOrderEntryIdNew",
                                    new Object[]{orderEntryIdAndChangeInfo, "pom_mftorder"});
                    logger.info("mmc-MPSSchedulePlanChange end invok IMftOrderService-xOrderByOrderEntryIdNew,cost "
                            + (System.currentTimeMillis() - begintime) + "ms");
                    for (Map.Entry<Long, Map<String, Object>> mapEntry : orderChangeResults.entrySet()) {
                        Long orderEntryID = mapEntry.getKey();
                        // Only results for entries that were passed in are counted. success must
                        // be the string "true", so a Boolean true or a missing key is treated as a
                        // failure.
                        if (manuentryids.contains(orderEntryID)) {
                            Map<String, Object> orderChangeResult = mapEntry.getValue();
                            String changeResult = orderChangeResult.get("success") instanceof String
                                    ? (String) orderChangeResult.get("success") : null;
                            if (!"true".equals(changeResult)) {
                                // A failed order entry marks as failed every schedule plan whose
                                // downstreamentryid is that entry, not only plans from this
                                // dialog; their ids go into failedSet.
                                DynamicObject[] orderChangeFails = BusinessDataServiceHelper.load("mps_scheduleplan",
                                        "id, org, workcentre, sheduledate",
                                        new QFilter[]{new QFilter("downstreamentryid", "in", orderEntryID)});
                                for (DynamicObject orderChangeFail : orderChangeFails) {
                                    failedSet.add(orderChangeFail.getLong("id"));
                                }
                                String message_orderChangeStr = orderChangeResult.get("message") instanceof String
                                        ? (String) orderChangeResult.get("message") : null;
                                // Blank messages are skipped, so a failure can still block its
                                // plans while adding nothing to the text shown to the user.
                                if (!(message_orderChangeStr == null || StringUtils.isEmpty(message_orderChangeStr))) {
                                    message_orderChange.append(message_orderChangeStr);
                                }
                            }
                        }
                    }
                }
                // Plans linked to a failed order entry are removed here. Because they are never
                // saved, they keep their old work centre and date.
                Iterator<DynamicObject> changeIterator = canChangeObjs.iterator();
                while (changeIterator.hasNext()) {
                    DynamicObject changeObj = changeIterator.next();
                    if (failedSet.contains(changeObj.getLong("id"))) {
                        changeIterator.remove();
                    }
                }
                if (!canChangeObjs.isEmpty()) {
                    long begintime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange begin update mps_scheduleplan");
                    // Only the plans still in the list are saved. The reload below uses the full
                    // idList, so the order pool is rewritten for the failed plans too, from their
                    // stored values.
                    SaveServiceHelper.update(canChangeObjs.toArray(new DynamicObject[0]));
                    MainEntityType planorderType = EntityMetadataCache.getDataEntityType("mps_scheduleplan");
                    DynamicObject[] scheduleplans = BusinessDataServiceHelper.load(idList.toArray(),
                            planorderType);
                    MPSScheduleUtils.writeOrderPool(scheduleplans, "submit", null);
                    long endtime = System.currentTimeMillis();
                    logger.info("mmc-MPSSchedulePlanChange end update mps_scheduleplan,cost "
                            + (endtime - begintime) + "ms");
                    StringBuilder info;
                    // Dates in the log text use the yyyy-MM-dd pattern.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    for (DynamicObject changeObj : canChangeObjs) {
                        Map<String, Object> logMap = new HashMap<>(16);
                        info = new StringBuilder();
                        // With both targets, the log text names the bill once and then lists the
                        // date and the work centre. Otherwise only the target that is set is
                        // written, with its own bill prefix.
                        if (changeDate != null && changeWorkCentre != null) {
                            String number = changeWorkCentre.getString("number");
                            info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_4",
                                    "mmc-mps-opplugin")).append(changeObj.getString("billno"))
                                    .append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2",
                                            "mmc-mps-opplugin"))
                                    .append(ResManager.loadKDString("变更日期到:", "MpsSchedulePlanChangePlugin_5",
                                            "mmc-mps-opplugin"))
                                    .append(simpleDateFormat.format(changeDate))
                                    .append(ResManager.loadKDString("变更工作中心为:", "MpsSchedulePlanChangePlugin_6",
                                            "mmc-mps-opplugin"))
                                    .append(number);
                        } else {
                            if (changeDate != null) {
                                info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_4",
                                        "mmc-mps-opplugin")).append(changeObj.getString("billno"))
                                        .append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2",
                                                "mmc-mps-opplugin"))
                                        .append(ResManager.loadKDString("变更日期到:", "MpsSchedulePlanChangePlugin_5",
                                                "mmc-mps-opplugin"))
                                        .append(simpleDateFormat.format(changeDate));
                            }
                            if (changeWorkCentre != null) {
                                String number = changeWorkCentre.getString("number");
                                info.append(ResManager.loadKDString("排产计划单：", "MpsSchedulePlanSplitValidator_4",
                                        "mmc-mps-opplugin")).append(changeObj.getString("billno"))
                                        .append(ResManager.loadKDString("变更成功,", "MpsSchedulePlanChangePlugin_2",
                                                "mmc-mps-opplugin"))
                                        .append(ResManager.loadKDString("变更工作中心为:", "MpsSchedulePlanChangePlugin_6",
                                                "mmc-mps-opplugin"))
                                        .append(number);
                            }
                        }
                        // org_id reads the stored org id directly, without going through the org
                        // object.
                        logMap.put("createorg", changeObj.getLong("org_id"));
                        logMap.put("operateentity", "mps_scheduleplan");
                        logMap.put("operatenum", CHANGE);
                        logMap.put("operatename", ResManager.loadKDString("变更",
                                "MpsSchedulePlanChangePlugin_3", "mmc-mps-opplugin"));
                        logMap.put("operatedesc", info.toString());
                        logMap.put("opentityid", changeObj.getLong("id"));
                        fieldsMapList.add(logMap);
                    }
                    // One log entry per saved plan, all written in a single call after every entry
                    // is built.
                    OperateLogHelper.genOperateLog(fieldsMapList);
                    logger.info("mmc-MPSSchedulePlanChange genOperateLog cost "
                            + (System.currentTimeMillis() - endtime) + "ms");
                }
                // Any collected failure message is shown, the change operation is cancelled and
                // the dialog is closed. Plans that succeeded were already saved above, so
                // cancelling does not undo them.
                if (message_orderChange.length() > 0) {
                    this.getView().showMessage(message_orderChange.toString());
                    args.setCancel(true);
                    getView().close();
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The event source is the field control; only the changecentre field gets a filter.
        String key = ((Control) e.getSource()).getKey();
        if ("changecentre".equals(key)) {
            // Relies on org having been placed in the model by afterBindData.
            long orgid = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
            // The platform's base-data filter for mpdm_workcentre under that org is added to the
            // list's existing filters, so the F7 offers only the work centres that org may use.
            QFilter mpdm_workcentre = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgid);
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(mpdm_workcentre);
        }
    }


}
