/*
 * Drives a capacity-load report form. When a new form is created, it picks a default organization
 * from the production organizations the user may access, then that organization's plan scheme, and
 * sets the date range to the current month. The work-center, data-source and plan pickers are each
 * narrowed by the chosen plan or organization, and each refuses to open until that prerequisite
 * field is filled. Before a query runs, the org, plan and both dates must be set. Double-clicking
 * a row turns its year and period into a begin/end date pair and opens the detail report with
 * those dates.
 */
package kd.mmc.mps.formplugin.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * 产能负荷报表插件
 */
public class CapacityScheduReportPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
        RowClickEventListener {
    /**
     * Entity key of the plan scheme. It is used to load a plan, to query its work entries and to
     * build the organization base-data filter for the plan picker.
     */
    private static final String MPS_PROPLANSCHDEF = "mps_proplanschdef";

    public void initialize() {
        super.initialize();
    }

    /**
     * The control keys must match the form layout; a missing control makes the cast or the
     * listener call fail before any event can fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit workcenter = getControl("workcenter");
        workcenter.addBeforeF7SelectListener(this);
        BasedataEdit datasources = getControl("datasource");
        datasources.addBeforeF7SelectListener(this);
        BasedataEdit queryplan = getControl("queryplan");
        queryplan.addBeforeF7SelectListener(this);
        ReportList reportList = this.getControl("reportlistap");
        reportList.addRowClickListener(this);
    }

    /**
     * 初始化查询默认条件，默认当前月份,默认组织是否有权限组织
     * */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only organizations the user holds permission for on this report are considered, and they
        // are then narrowed to production organizations.
        List<Long> hasPermOrg = MPSScheduleUtils.getHasPermOrg("mps_capacityschedureport", "mps");

        Set<Long> productOrg = MPSScheduleUtils.getProductOrg(hasPermOrg);
        // orgId keeps the 0 placeholder only in the no-production-org branch, where nothing is
        // written to the model.
        Long orgId = 0L;
        if (productOrg.size() != 0) {
            long orgid = RequestContext.get().getOrgId();
            // The current request's organization wins when it is a production organization.
            // Otherwise the first element of the set is used, so which one is chosen depends on
            // the set's iteration order.
            if (productOrg.contains(orgid)) {
                this.getModel().setValue("org", orgid);
                orgId = orgid;
            } else {
                this.getModel().setValue("org", productOrg.toArray()[0]);
                orgId = (Long) productOrg.toArray()[0];
            }
            // A null plan leaves queryplan empty, and the user must then pick one before the
            // work-center or data-source pickers will open.
            DynamicObject planProgram = MPSScheduleUtils.getPlanProgram(orgId);
            if (planProgram != null) {
                this.getModel().setValue("queryplan", planProgram.getLong("id"));
            }
            // The default range is the first through last day of the month the form is opened in.
            Date firstDayOfMonth = MPSScheduleUtils.getFirstDayOfMonth(new Date());
            Date lastDayOfMonth = MPSScheduleUtils.getLastDayOfMonth(new Date());
            this.getModel().setValue("begindate", firstDayOfMonth);
            this.getModel().setValue("enddate", lastDayOfMonth);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前页面无有权限的组织，请先授权。", "scheduledataList_1", "mmc-mps-formplugin"));
        }
    }

    @Override
    public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
        // The rule tests the companion column morecapacity_num but colours the displayed
        // morecapacity cell, so the report data must supply both columns for the highlight to
        // apply.
        CellStyleRule cellStyleRule = new CellStyleRule();
        cellStyleRule.setFieldKey("morecapacity");
        cellStyleRule.setForeColor("#f90d58");
        cellStyleRule.setCondition("100 < morecapacity_num");
        cellStyleRules.add(cellStyleRule);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The field name chooses which filter is added; fields other than these three open their
        // picker unfiltered.
        String name = evt.getProperty().getName();
        if ("workcenter".equals(name)) {
            Object queryplan = this.getModel().getValue("queryplan");
            // Throwing here stops the picker from opening, because the candidate list can only be
            // built from a chosen plan.
            if (queryplan == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-opplugin"));
            }
            // Only work centers listed on the plan's work entries are offered.
            List<Long> workcenter = new ArrayList<>(8);
            getWorkcenterList(workcenter, (DynamicObject) queryplan);
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", workcenter);
            parameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("datasource".equals(name)) {
            Object queryplan = this.getModel().getValue("queryplan");
            if (queryplan == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先选择查询方案。", "CapacityScheduReportPlugin_1", "mmc-mps-opplugin"));
            }
            // Only resource configurations that the plan marks as taking part in calculation are
            // offered as data sources.
            Set<Long> orderModelId = getOrderModelId((DynamicObject) queryplan);
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter("id", "in", orderModelId);
            parameter.getListFilterParameter().getQFilters().add(filter);

        } else if ("queryplan".equals(name)) {

            Object org = this.getModel().getValue("org");
            // The plan picker needs the organization, because plan schemes are filtered by
            // base-data control for that organization's id.
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择组织。", "CapacityScheduReportPlugin_6", "mmc-mps-opplugin"));
            }
            Long id = ((DynamicObject) org).getLong("id");
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter mps_proplanschdef =
                    BaseDataServiceHelper.getBaseDataFilter(MPS_PROPLANSCHDEF, id);
            parameter.getListFilterParameter().getQFilters().add(mps_proplanschdef);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Reads the same filter keys that afterCreateNewData fills and that showDetailPage passes
        // to the detail report.
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject queryplan = filterInfo.getDynamicObject("queryplan");
        Date filterEndDate = filterInfo.getDate("enddate");
        Date filterbeginDate = filterInfo.getDate("begindate");

        List<String> errorInfo = checkData(org, queryplan, filterbeginDate, filterEndDate);
        // Only the first message is thrown, and checkData never returns more than one, so the
        // checks are reported one at a time in their fixed order.
        if (errorInfo.size() != 0) {
            throw new KDBizException(errorInfo.get(0));
        }
    }

    private List<String> checkData(DynamicObject org, DynamicObject queryplan, Date filterbeginDate,
                                   Date filterEndDate) {
        // The org and plan checks return at once; the date check is last, so at most one message
        // is ever added.
        List<String> errorInfo = new ArrayList<>(8);
        if (org == null) {
            errorInfo.add(ResManager.loadKDString("组织不能为空。", "CapacityScheduReportPlugin_2", "mmc-mps-opplugin"));
            return errorInfo;
        }
        if (queryplan == null) {
            errorInfo.add(
                    ResManager.loadKDString("查询方案不能为空。", "CapacityScheduReportPlugin_3", "mmc-mps-opplugin"));
            return errorInfo;
        }
        if (filterbeginDate == null || filterEndDate == null) {
            errorInfo.add(
                    ResManager.loadKDString("日期范围不能为空。", "CapacityScheduReportPlugin_4", "mmc-mps-opplugin"));
        }
        return errorInfo;
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // The period text in cycle_s is read according to cycle_r: a month number for "mon", a
        // week number for "wek", a quarter number for "qua", and otherwise a "month/day" string.
        int row = evt.getRow();
        ReportList reportList = (ReportList) evt.getSource();
        AbstractReportListModel reportModel = (AbstractReportListModel) reportList.getReportModel();
        DynamicObject dyn = reportModel.getRowData(row);
        String year = dyn.getString("year");
        String value = dyn.getString("cycle_s");
        String cycle = dyn.getString("cycle_r");
        List<Date> rangList = new ArrayList<>(8);
        // An empty or null period leaves rangList empty, so the detail page falls back to the
        // header's own begin and end dates.
        if (value != null && !value.isEmpty()) {
            if ("mon".equals(cycle)) {
                getMonDate(year, value, rangList);
            } else if ("wek".equals(cycle)) {
                calcWeekDate(year, Integer.parseInt(value), rangList);
            } else if ("qua".equals(cycle)) {
                // Example: quarter "3" maps to months 7 and 9, which calcQuaDate turns into 1 July
                // through 30 September of the row's year.
                String star = getQuaMon(value, "star");
                String end = getQuaMon(value, "end");
                calcQuaDate(year, star, end, rangList);
            } else {
                getDay(year, value, rangList);
            }
        }
        showDetailPage(rangList, dyn);
    }

    /**
     * Maps a quarter number to its first month ("star") or last month. Any value other than "1" to
     * "4" returns "1" for both signs, giving a range from 1 January to 31 January.
     */
    private String getQuaMon(String value, String sign) {
        if ("1".equals(value)) {
            if ("star".equals(sign)) {
                return "1";
            }
            return "3";
        } else if ("2".equals(value)) {
            if ("star".equals(sign)) {
                return "4";
            }
            return "6";
        } else if ("3".equals(value)) {
            if ("star".equals(sign)) {
                return "7";
            }
            return "9";
        } else if ("4".equals(value)) {
            if ("star".equals(sign)) {
                return "10";
            }
            return "12";
        }
        return "1";
    }

    private void getDay(String year, String value, List<Date> rangList) {
        // A value without "/" adds nothing, which leads to the header-date fallback in
        // showDetailPage.
        if (value.contains("/")) {
            String[] split = value.split("/");
            // Example: year "2024" and value "3/15" give 15 March 2024 at 00:00:00.000 in the
            // default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(year));
            calendar.set(Calendar.MONTH, Integer.parseInt(split[0]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(split[1]));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The same instant is added twice, so a single day is sent as both the begin and the
            // end date.
            rangList.add(calendar.getTime());
            rangList.add(calendar.getTime());
        }

    }

    /**
     * Example: year "2024" and month "3" build "20240301", which gives 1 March and 31 March. Both
     * dates fall at midnight in the system default zone. BASIC_ISO_DATE needs a four-digit year
     * and a valid month, or parsing throws.
     */
    private void getMonDate(String year, String mons, List<Date> rangList) {
        int mon = Integer.parseInt(mons);
        String date = year + mon;
        // The month is zero-padded so the yyyyMMdd text stays eight digits long; month 12 is used
        // as it is.
        if (mon < 10) {
            date = year + "0" + mon;
        }
        LocalDate localDate = LocalDate.parse(date + "01", DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate with_begin = localDate.with(TemporalAdjusters.firstDayOfMonth());
        LocalDate with_end = localDate.with(TemporalAdjusters.lastDayOfMonth());

        Date from = Date.from(with_begin.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        Date to = Date.from(with_end.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        rangList.add(from);
        rangList.add(to);
    }

    private void calcWeekDate(String year, int week, List<Date> rangList) {
        // Calendar's week numbering follows the default locale's first day of week and minimal
        // days in the first week, so the computed dates depend on that locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        // The week passed in is reduced by one before it is applied.
        calendar.set(Calendar.WEEK_OF_YEAR, week - 1);
        // All time fields are cleared, so the begin date is that Sunday at midnight.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date begintime = calendar.getTime();

        rangList.add(begintime);

        // Changing only the weekday on the same calendar gives the Saturday of that week, at
        // midnight, as the end date.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        Date endDate = calendar.getTime();
        rangList.add(endDate);
    }

    /**
     * Works like getMonDate, but the begin comes from the first month and the end from the last
     * month's final day. Example: 2024 with "4" and "6" gives 1 April and 30 June.
     */
    private void calcQuaDate(String year, String firstMon, String endMon, List<Date> rangList) {
        int beginMon = Integer.parseInt(firstMon);
        String date_begin = year + beginMon;
        if (beginMon < 10) {
            date_begin = year + "0" + beginMon;
        }

        int lastMon = Integer.parseInt(endMon);
        String date_end = year + lastMon;
        if (lastMon < 10) {
            date_end = year + "0" + lastMon;
        }


        LocalDate localDate = LocalDate.parse(date_begin + "01", DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate with_begin = localDate.with(TemporalAdjusters.firstDayOfMonth());

        LocalDate localDate_end = LocalDate.parse(date_end + "01", DateTimeFormatter.BASIC_ISO_DATE);
        LocalDate with_end = localDate_end.with(TemporalAdjusters.lastDayOfMonth());

        Date from = Date.from(with_begin.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        Date to = Date.from(with_end.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());

        rangList.add(from);
        rangList.add(to);
    }

    /**
     * Builds the detail report's filter from the header values, using the row's date range when
     * there is one. The detail report opens in a new main tab.
     */
    private void showDetailPage(List<Date> rangList, DynamicObject dyn) {
        ReportShowParameter parameter = new ReportShowParameter();
        ReportQueryParam param = new ReportQueryParam();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getFilter().addFilterItem("org", this.getModel().getValue("org"));
        param.getFilter().addFilterItem("queryplan", this.getModel().getValue("queryplan"));
        // Without a computed range, the header begin and end dates are passed on unchanged.
        if (rangList == null || rangList.size() == 0) {
            param.getFilter().addFilterItem("begindate", this.getModel().getValue("begindate"));
            param.getFilter().addFilterItem("enddate", this.getModel().getValue("enddate"));
        } else {
            param.getFilter().addFilterItem("begindate", rangList.get(0));
            param.getFilter().addFilterItem("enddate", rangList.get(1));
        }
        // If the row has its own work center, only that one is passed, wrapped in a one-element
        // multi-basedata collection. Otherwise the header's work-center selection is forwarded.
        DynamicObject workcenter_r = dyn.getDynamicObject("workcenter_r");
        if (workcenter_r == null) {
            param.getFilter().addFilterItem("workcenter", this.getModel().getValue("workcenter"));
        } else {
            MulBasedataDynamicObjectCollection
                    mulBasedataDynamicObjectCollection = new MulBasedataDynamicObjectCollection();
            mulBasedataDynamicObjectCollection.add(dyn.getDynamicObject("workcenter_r"));
            param.getFilter().addFilterItem("workcenter", mulBasedataDynamicObjectCollection);
        }
        param.getFilter().addFilterItem("cycle", this.getModel().getValue("cycle"));
        param.getFilter().addFilterItem("datasource", this.getModel().getValue("datasource"));
        param.getFilter().addFilterItem("total", this.getModel().getValue("total"));

        parameter.setQueryParam(param);
        // The custom parameter is set only on the empty-range path, so the detail form can tell
        // that path from a row-specific drill-down.
        if (rangList == null || rangList.size() == 0) {
            parameter.setCustomParam("workcenter", 0L);
        }

        parameter.setFormId("mps_capacityschedudetail");
        this.getView().showForm(parameter);
    }

    /**
     * 获取资源配置引用的模型id
     *
     * @return java.util.Set<java.lang.Long>
     */
    public Set<Long> getOrderModelId(DynamicObject queryplan) {
        // Loads the whole plan object so that both entry collections are available.
        DynamicObject plan =
                BusinessDataServiceHelper.loadSingle(queryplan.getLong("id"), MPS_PROPLANSCHDEF);
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for (DynamicObject order : orderEntryColl) {
                boolean isCalculate = false;
                // A missing flag counts as false, so the entry is skipped.
                if (order.get("isincalculate") != null) {
                    isCalculate = order.getBoolean("isincalculate");
                }
                // 是否参与运算
                if (isCalculate && order.get("resourceconfig") != null) {
                    // 计划订单中，资源配置
                    idSet.add(order.getLong("resourceconfig_id"));
                }
            }
        }

        // Data entries use their own field names but follow the same rule, and their ids go into
        // the same set.
        DynamicObjectCollection dataEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        if (dataEntryColl != null && !dataEntryColl.isEmpty()) {
            for (DynamicObject order : dataEntryColl) {
                boolean isCalculate = false;
                if (order.get("dataisincalculate") != null) {
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                // 是否参与运算
                if (isCalculate && order.get("dataresourceconfig") != null) {
                    // 资源配置
                    idSet.add(order.getLong("dataresourceconfig_id"));
                }
            }
        }
        return idSet;
    }

    private void getWorkcenterList(List<Long> workcenter, DynamicObject queryplan) {


        // The dotted field flattens the result to one row per work entry of this plan, so the list
        // holds one id per entry and duplicates are kept.
        DynamicObjectCollection query =
                QueryServiceHelper.query(MPS_PROPLANSCHDEF, "id,workentry.workcenter", new QFilter[] {
                        new QFilter("id", "=", queryplan.getLong("id"))
                });
        for (DynamicObject dynamicObject : query) {
            workcenter.add(dynamicObject.getLong("workentry.workcenter"));
        }

    }

}
