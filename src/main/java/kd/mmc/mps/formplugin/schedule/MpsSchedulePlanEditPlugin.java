/*
 * Form plugin for a schedule plan bill. It hides the cancel-reason panel unless the plan is
 * cancelled, and after a successful submit or unaudit it reloads the affected plans, passes them
 * to the shared schedule helpers and refreshes the form. Submit recomputes sequence numbers,
 * updates work centres and writes schedule and order pool data. Unaudit first empties the plans'
 * entries and saves them, then writes schedule and order pool data with the unaudit key.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.WorkcentreUtils;

/**
 * 排产计划单编辑插件
 */
public class MpsSchedulePlanEditPlugin extends AbstractFormPlugin {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hideCancelFlex();//隐藏取消原因
    }


    /*
     * 隐藏取消原因
     */
    private void hideCancelFlex() {
        // Unboxing needs the cancel field to hold a value. When the value is false the cancelflex
        // panel is hidden, and nothing in this plugin shows it again.
        Boolean cancel = (Boolean) getModel().getValue("cancel");
        if (!cancel) {
            this.getView().setVisible(false, new String[]{"cancelflex"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operation = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operation.getOperateKey();
        if ("submit".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();// 获取操作结果
            List<Object> successPkIds = operationResult.getSuccessPkIds();// 获取成功订单ID
            // Submit work runs only when the whole operation reports success. The sequence helpers
            // get a null date and work centre, whereas the change dialog passes its targets.
            if (operationResult.isSuccess()) {
                DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
                List<Long> idList = getIdList(successPkIds);
                //获取最大工序号
                Map<String, Integer> maxLevelSequence = MPSScheduleUtils.getMaxLevelSequence(successPlan,
                        idList, null, null);
                MPSScheduleUtils.setMaxSeqNoByExitEntry(maxLevelSequence, successPlan, true, null, null);
                // Order matters: sequence numbers and work centres are set on the loaded plans
                // before writeSchedule and writeOrderPool use them, and refresh then reloads the
                // form.
                WorkcentreUtils.updateWorkCenter(successPlan);
                MPSScheduleUtils.writeSchedule(successPlan, operateKey);
                MPSScheduleUtils.writeOrderPool(successPlan, operateKey, null);
                this.getView().invokeOperation("refresh");
            }
        }else if ("unaudit".equals(operateKey)) {
            // 获取操作结果
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // 获取反审核成功订单ID
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Unaudit work runs for whatever ids succeeded, even when others failed, and is
            // skipped when the list is null or empty.
            if (operationResult.getSuccessPkIds() != null && operationResult.getSuccessPkIds().size() > 0) {
                // 查询反审核成功的排产计划单
                DynamicObject[] successPlan = MPSScheduleUtils.getSuccessPlan(successPkIds);
                // 清除分录后保存
                clearEntry(successPlan);
                // Entries are cleared in memory and then saved, so the stored plans have no entry
                // rows by the time the schedule and order pool are written with the unaudit key.
                SaveServiceHelper.save(successPlan);
                MPSScheduleUtils.writeSchedule(successPlan, operateKey);
                MPSScheduleUtils.writeOrderPool(successPlan, operateKey, null);
                // 重新加载页面数据
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Empties each plan's entryentity in place; nothing is persisted until the caller saves.
     */
    private void clearEntry(DynamicObject[] successPlan) {
        for (DynamicObject dynamicObject : successPlan) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            entryentity.clear();
        }
    }

    /**
     * Each primary key is cast to Long, so a key of any other type throws ClassCastException.
     * Example: [101L, 102L] gives [101, 102].
     */
    private List<Long> getIdList(List<Object> successPkIds) {
        List<Long> idList = new ArrayList<>(successPkIds.size());
        for (Object object : successPkIds) {
            idList.add((Long) object);
        }
        return idList;
    }


}
