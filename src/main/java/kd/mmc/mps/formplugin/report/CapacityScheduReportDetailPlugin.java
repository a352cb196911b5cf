/*
 * Sets up and filters a work-center load detail report. When a new report opens, the org defaults
 * to the login org if that org is among the permitted orgs narrowed by
 * MPSScheduleUtils.getProductOrg; otherwise it uses the first org in that set. The query plan and
 * today's dates are also filled in. Before each query the org, plan and dates are checked, and a
 * workcenter passed in by the opening caller is forwarded only on the first query, using a
 * page-cache flag. The F7 pickers depend on each other in order: the org narrows the query plans,
 * and the chosen plan narrows the work centers and data sources.
 */
package kd.mmc.mps.formplugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * @description 工作中心负荷明细报表插件
 */
public class CapacityScheduReportDetailPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each picker registers this same plugin as its listener, so beforeF7Select tells the
        // three apart by property name.
        BasedataEdit workcenter = this.getControl("workcenter");// 工作中心
        workcenter.addBeforeF7SelectListener(this);
        BasedataEdit datasources = this.getControl("datasource");// 数据来源
        datasources.addBeforeF7SelectListener(this);
        BasedataEdit queryplan = this.getControl("queryplan");// 查询方案
        queryplan.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void afterCreateNewData(EventObject e) {
        // The permitted orgs are taken for this report's form and app ids. The resulting set
        // decides whether any defaults are filled in.
        List<Long> hasPermOrg = MPSScheduleUtils.getHasPermOrg("mps_capacityschedureport", "mps");
        Set<Long> productOrg = MPSScheduleUtils.getProductOrg(hasPermOrg);
        Long orgId = 0L;
        // With an empty set, only the tip is shown and the org, plan and dates stay blank. Any
        // later query then fails in checkData.
        if (productOrg.size() != 0) {
            long orgid = RequestContext.get().getOrgId(); // 获取当前登录组织id
            if (productOrg.contains(orgid)) {
                this.getModel().setValue("org", orgid);
                orgId = orgid;
            } else {
                // Uses the first element the set's iterator returns; the cast to long unboxes it
                // so it can be reused as orgId.
                this.getModel().setValue("org", productOrg.toArray()[0]);
                orgId = (long)productOrg.toArray()[0];
            }
            // The default plan is looked up for the org just chosen. If it is null, queryplan
            // stays empty until the user picks one.
            DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
            if (planProgram != null) {
                this.getModel().setValue("queryplan", planProgram.getLong("id"));
            }
            // Both bounds get the current moment, so the default range covers a single day.
            this.getModel().setValue("begindate", new Date());
            this.getModel().setValue("enddate", new Date());
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("当前页面无有权限的组织，请先授权。", "scheduledataList_1", "mmc-mps-formplugin"));
        }

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");
        // 校验数据
        List<String> errorInfo = this.checkData(org, queryplan, filterbeginDate, filterEndDate);
        if (errorInfo.size() != 0) {
            throw new KDBizException(errorInfo.get(0));
        }
        // 首次查询时附加界面传入的工作中心参数
        Map<String, Object> cus = new HashMap<String, Object>(8);
        // The workcenter comes from the show parameter of the view that opened this report, for
        // example a summary report drilling down.
        Object workcenter = this.getView().getFormShowParameter().getCustomParam("workcenter");
        // The "size" flag marks that the workcenter was already forwarded. Later queries, such as
        // after the user edits the filter, run without it, so the filter panel alone decides the
        // rows.
        if (workcenter != null && this.getPageCache().get("size") == null ) {
            this.getView().getPageCache().put("size", "1");
            cus.put("workcenter", workcenter);
            queryParam.setCustomParam(cus);
        }
    }

    /**
     * The rule colours the morecapacity column by a separate numeric column, morecapacity_num. A
     * row with morecapacity_num 120 shows morecapacity in red, while 100 stays plain.
     */
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("morecapacity");
        cellStyleRule.setForeColor("#f90d58");
        cellStyleRule.setCondition("morecapacity_num > 100");
        cellStyleRules.add(cellStyleRule);
    }

    /**
     * @description 校验数据
     * @param org 组织
     * @param queryplan 查询方案
     * @param filterEndDate 日期上限
     * @param filterbeginDate 日期下限
     * @return errorInfo
     */
    private List<String> checkData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate, Date filterEndDate) {
        // Checks run in the order org, plan, dates, and the first failure returns. With both org
        // and dates null, only the org message is returned. An empty list means the filter is
        // valid.
        List<String> errorInfo = new ArrayList<>(8); // 创建集合'错误信息'
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("组织为空。", "CapacityScheduReportPlugin_2", "mmc-mps-opplugin"));
            return errorInfo;
        }else if(queryplan == null){
            errorInfo.add(ResManager.loadKDString("查询方案为空。", "CapacityScheduReportPlugin_3", "mmc-mps-opplugin"));
            return errorInfo;
        } else if (filterbeginDate == null || filterEndDate == null) {
            errorInfo.add(ResManager.loadKDString("日期范围为空。", "CapacityScheduReportPlugin_4", "mmc-mps-opplugin"));
            return errorInfo;
        }
        return errorInfo;
    }
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Any other property name leaves the picker unfiltered.
        String name = evt.getProperty().getName();
        if ("workcenter".equals(name)) {
            Object queryplan = this.getModel().getValue("queryplan");
            // Throwing here stops the picker from opening and shows the message, so the user must
            // pick a plan first.
            if (queryplan == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-opplugin"));
            }
            // getWorkcenterList fills this list in place with the plan's work-center ids.
            List<Long> workcenter = new ArrayList<>(8);
            this.getWorkcenterList(workcenter, (DynamicObject)queryplan);
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            // The added filter limits the list to the work centers listed in the chosen plan's
            // work entries.
            QFilter filter = new QFilter("id", "in", workcenter);
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("datasource".equals(name)) {
            Object queryplan = this.getModel().getValue("queryplan");
            if (queryplan == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-opplugin"));
            }
            // Only resource configs of entries marked for calculation are offered as data sources.
            Set<Long> orderModelId = this.getOrderModelId((DynamicObject)queryplan);
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", orderModelId);
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("queryplan".equals(name)) {
            Object org = this.getModel().getValue("org");
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择组织。", "CapacityScheduReportPlugin_6", "mmc-mps-opplugin"));
            }
            Long id = ((DynamicObject)org).getLong("id");
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            // Applies the platform's base-data visibility filter for mps_proplanschdef under the
            // chosen org id, so only plans usable by that org are listed.
            QFilter mps_proplanschdef = BaseDataServiceHelper.getBaseDataFilter("mps_proplanschdef", id);
            parameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
        }
    }

    /**
     * 根据查询方案获取资源模型id
     *
     * @param queryplan 查询方案
     * @return idSet
     */
    public Set<Long> getOrderModelId(DynamicObject queryplan) {
        // Loads the full plan by id from storage, because the model's value may not carry the
        // entry collections.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(queryplan.getLong("id"), "mps_proplanschdef");
        // 解析订单信息
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for (DynamicObject order : orderEntryColl) {
                // A null flag counts as false. An entry with isincalculate true and a
                // resourceconfig set adds its resourceconfig_id; an entry with true but no config
                // adds nothing.
                boolean isCalculate = false;
                if (order.get("isincalculate") != null) {
                    isCalculate = order.getBoolean("isincalculate");
                }
                if (isCalculate) {
                    if (order.get("resourceconfig") != null) {
                        idSet.add(order.getLong("resourceconfig_id"));
                    }
                }
            }
        }
        // 解析数据模型信息
        DynamicObjectCollection dataEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        if (dataEntryColl != null && !dataEntryColl.isEmpty()) {
            for (DynamicObject order : dataEntryColl) {
                boolean isCalculate = false;
                if (order.get("dataisincalculate") != null) {
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                if (isCalculate) {
                    if (order.get("dataresourceconfig") != null) {
                        idSet.add(order.getLong("dataresourceconfig_id"));
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * @description 获取查询方案中的工作中心列表
     * @param workcenter 工作中心id集合
     * @param queryplan 查询方案
     */
    private void getWorkcenterList(List<Long> workcenter, DynamicObject queryplan) {
        // Selecting workentry.workcenter flattens the plan into one row per work entry, so each
        // entry adds one id, and a work center listed twice is added twice.
        DynamicObjectCollection query = QueryServiceHelper.query("mps_proplanschdef", "id,workentry.workcenter",
            new QFilter[] {new QFilter("id", "=", queryplan.getLong("id"))});
        for (DynamicObject dynamicObject : query) {
            workcenter.add(dynamicObject.getLong("workentry.workcenter"));
        }
    }
}
