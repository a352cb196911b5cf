/*
 * List plugin that, after the "distrplan" operation succeeds, turns the selected schedule-detail
 * entry rows into input for the distribution plan execution form. doDistrPlan collects header and
 * entry ids from the selection. It stops with an error if any row lacks an entry id, or if any
 * selected entry already has delivery instructions generated. Otherwise it groups the entries by
 * header id and work centre into a cached algo data set. showExecForm opens the execution form in
 * a new main tab, passing the cache id. When the selection spans exactly one production
 * organization, it also passes that organization's id.
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 配送计划
 */
public class MpsScheduleDistrListPlugin extends AbstractListPlugin {

    private static final String BILLLISTAP = "billlistap";
    private static final String OP_DISTRPLAN = "distrplan";
    private static final String EXEC_FORM = "pom_distrplan_exec";

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addItemClickListeners();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        final BillList billList = this.getView().getControl(BILLLISTAP);
        String key = afterDoOperationEventArgs.getOperateKey();
        if(OP_DISTRPLAN.equals(key)){
            // The distribution step runs only when the operation itself reported success; a failed
            // operation opens nothing.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 配送计划
                doDistrPlan(billList.getSelectedRows());
            }
        }

    }

    private void doDistrPlan(ListSelectedRowCollection selectedData){
        //配送计划
        Set<Object> ids = new HashSet<>(16);
        Set<Object> entryIds = new HashSet<>(16);

        for (ListSelectedRow row : selectedData) {
            ids.add(row.getPrimaryKeyValue());
            final Object entryPrimaryKey = row.getEntryPrimaryKeyValue();
            // An entry key of null or 0L means the row carries no entry. A single such row aborts
            // the whole run before any query, so the user must reselect.
            if(entryPrimaryKey != null && !entryPrimaryKey.equals(0L)){
                entryIds.add(row.getEntryPrimaryKeyValue());
            }else{
                String msg = ResManager.loadKDString("存在分录工作中心为空的行，请重新选择。", "MpsScheduleDistrListPlugin_2", "mmc-mps-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
        }

        // Any single hit blocks the run: a row comes back if at least one selected entry of a
        // selected header already has generate_deliveryins set.
        DynamicObject queryOne = QueryServiceHelper.queryOne("mps_schedulesortdetail", "id", new QFilter[]{
                new QFilter("id", "in", ids),
                new QFilter("entryentity.id", "in", entryIds),
                new QFilter("entryentity.generate_deliveryins", "=", true)});
        if(queryOne != null){
            // ---- 存在被勾选已生成的行，需要重新选择
            String msg = ResManager.loadKDString("存在已产生配送指令的行，请重新选择。", "MpsScheduleDistrListPlugin_0", "mmc-mps-formplugin");
            this.getView().showErrorNotification(msg);
            return;
        }

        // Selects the header id under the alias entryentity.proscheid next to the entry's work
        // centre, so both output columns share the entry prefix.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "kd.mmc.mps.formplugin.schedule.MpsScheduleDistrListPlugin.doDistrPlan",
                "mps_schedulesortdetail",
                "id as entryentity.proscheid,entryentity.workcenter as entryentity.workcenter",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                        new QFilter("entryentity.id", "in", entryIds)
                },
                null);
        // Grouping on both columns with no aggregates reduces entries to distinct
        // header/work-centre pairs. For example, three entries of one header at work centres A, A
        // and B yield two rows.
        dataSet = dataSet.groupBy(new String[]{"entryentity.proscheid","entryentity.workcenter"}).finish();

        // Caching stores the result under an id that can be handed to another form; only that id
        // is passed on, not the rows.
        CachedDataSet cachedDataSet = dataSet.cache(new CacheHint());

        showExecForm(cachedDataSet.getCacheId());
    }

    private void showExecForm(String cacheId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EXEC_FORM);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("algoCacheId", cacheId);
        List<Long> mainOrgIdList = getSelectedMainOrgId();
        long mainOrgId = 0L;
        // mainOrgId is passed only when the selection has exactly one distinct production org. For
        // example, orgs 100 and 100 pass "100", while 100 and 200 pass nothing. The value is sent
        // as a string.
        if (mainOrgIdList.size() == 1) {
            mainOrgId = mainOrgIdList.get(0);
            formShowParameter.setCustomParam("mainOrgId", String.valueOf(mainOrgId));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Queries the selected headers by primary key and collects their distinct productorg values in
     * first-seen order. An empty selection returns an empty list without querying.
     */
    private List<Long> getSelectedMainOrgId() {
        List<Long> entryOrgValues = new ArrayList<>(16);
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (selects.isEmpty()) {
            return entryOrgValues;
        }
        List<Object> ids = selects.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectCollection collection = QueryServiceHelper.query("mps_schedulesortdetail", "productorg", new QFilter[]{
                new QFilter("id", "in", ids)});
        for (DynamicObject bill : collection) {
            long mainOrgId = bill.getLong("productorg");
            if (!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }
        }
        return entryOrgValues;
    }


    @Override
    public void initialize() {
        super.initialize();
        // Sets the list's "ismergerows" custom parameter to false during initialization, before
        // any data is bound.
        this.getView().getFormShowParameter().setCustomParam("ismergerows", false);
    }
}
