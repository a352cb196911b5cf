/*
 * Batch-import plugin for schedule plans that adds source checks for new bills and a guarded
 * update path for existing ones. In override mode (importtype containing "override"), rows with a
 * bill number get every protected field filled in beforeSave, and save strips those fields again,
 * so an update never carries them to the base save. Rows without a number, and all rows in other
 * modes, must carry source bill type and number or they are dropped. Before updates are saved,
 * audited plans with those numbers are unaudited, and rows whose plan fails to unaudit are removed
 * and logged. Overriding is keyed by bill number only.
 */
package kd.mmc.mps.formplugin.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 导入插件
 */
public class MpsScheduleImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger)
    {
        super.beforeSave(billdatas,logger);
        if(billdatas.isEmpty()) {
            return;
        }

        // All rows share one entity mapping, so the column info is taken from the first row and
        // reused for each row.
        ImportEntityMapping mapping  = billdatas.get(0).getEntityMapping();
        Map<String, ImportEntityMapping.ColInfo> colInfoMap = mapping.getCols();
        ImportEntityMapping.ColInfo sourType = colInfoMap.get("sourcebilltypeid");
        ImportEntityMapping.ColInfo sourNo = colInfoMap.get("sourcebillno");
        Iterator<ImportBillData> it = billdatas.iterator();
        while(it.hasNext()){
            ImportBillData billdata = it.next();
            JSONObject data = billdata.getData();
            String billNo = data.getString("billno");
            // Updates keyed by bill number skip source validation; new rows, and update rows
            // without a number, go through it.
            if (isUpdate() && StringUtils.isNotEmpty(billNo)) {
                addUnUpdateField(data);
            } else {
                // Passing the live iterator lets the check remove the current row from billdatas.
                this.validateSourceData(sourType, sourNo, data, logger, it);
            }
        }
    }

    /**
     * 校验来源单据类型、编号
     */
    private void validateSourceData(ImportEntityMapping.ColInfo sourType, ImportEntityMapping.ColInfo sourNo, JSONObject data, ImportLogger logger, Iterator<ImportBillData> it) {
        Integer rowNum = data.getInteger("rowNum");
        boolean error = false;
        // The source type column must be mapped with its basedata property set to "number"; a
        // missing column or another match property fails the row outright. A mapped column passes
        // when it is must-input or the row has a value.
        if (sourType != null && "number".equals(sourType.getBasedataProp())) {
            if (sourType.isMustInput() || data.get("sourcebilltypeid") != null) {

            } else {
                logger.log(rowNum,ResManager.loadKDString("数据行或者分录行存在必录项未录入：来源单据类型.编码。", "MpsScheduleImportPlugin_0",
                        "mmc-mps-formplugin"));
                error = true;
            }
        } else {
            logger.log(rowNum,ResManager.loadKDString("数据行或者分录行存在必录项未录入：来源单据类型.编码。", "MpsScheduleImportPlugin_0",
                    "mmc-mps-formplugin"));
            error = true;
        }
        // The same rule applies to the source bill number column, without the property check. Both
        // checks always run, so one row can log two messages.
        if (sourNo != null) {
            if (sourNo.isMustInput() || data.get("sourcebillno") != null) {
            } else {
                logger.log(rowNum,
                        ResManager.loadKDString("数据行或者分录行存在必录项未录入：来源单据编号。",
                                "MpsScheduleImportPlugin_1", "mmc-mps-formplugin"));
                error = true;
            }
        } else {
            logger.log(rowNum,
                    ResManager.loadKDString("数据行或者分录行存在必录项未录入：来源单据编号。",
                            "MpsScheduleImportPlugin_1", "mmc-mps-formplugin"));
            error = true;
        }
        // A failed row is marked failed once and removed through the iterator, which avoids a
        // concurrent modification during the loop in beforeSave.
        if (error) {
            logger.fail();
            it.remove();
        }
    }

    private void addUnUpdateField(JSONObject data) {
        Set<String> fields = getUnUpdateField();
        for (String field : fields) {
            Object obj = data.get(field);
            if (obj != null) {
                continue;
            }
            // Absent protected fields get a fixed text value, while present ones keep theirs;
            // removeUnUpdateField later deletes all of these keys regardless of content.
            data.put(field, "test");
        }
    }

    private void removeUnUpdateField(JSONObject data) {
        Set<String> fields = getUnUpdateField();
        for (String field : fields) {
            data.remove(field);
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger)
    {
        // Only override mode changes rows here; in other modes the rows go straight to the base
        // save.
        if(isUpdate()) {
            List<String> updateBillNos = new ArrayList<>(rowdatas.size());
            for (ImportBillData billdata : rowdatas) {
                JSONObject data = billdata.getData();
                String billNo = data.getString("billno");
                if (StringUtils.isEmpty(billNo)) {
                    continue;
                }

                updateBillNos.add(billNo);
                // Stripping the protected fields from update rows means the base save does not
                // receive them for these bills.
                removeUnUpdateField(data);
            }

            // Unauditing runs before super.save, so rows it removes never reach the base save.
            this.dealAuditPls(updateBillNos, rowdatas, logger);
        }

        return super.save(rowdatas,logger);
    }

    /**
     * 反审核已审核的排产计划，反审核失败的行不再导入
     * @param updateBillNos
     * @param rowdatas
     * @param logger
     */
    private void dealAuditPls(List<String> updateBillNos, List<ImportBillData> rowdatas, ImportLogger logger) {
        if (CollectionUtils.isEmpty(updateBillNos)) {
            return;
        }

        // Only plans that are audited (status C), not locked and not cancelled are found. Other
        // numbers, such as plans not yet audited, need no unaudit and keep their rows.
        Map<Long, String> pls = this.queryPlsPks(updateBillNos);
        if (pls.isEmpty()) {
            return;
        }

        // All matching plans are unaudited in one operation; on full success nothing more is done.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "mps_scheduleplan", pls.keySet().toArray(new Object[0]), OperateOption.create());
        if (result.isSuccess()){
            return;
        }
        // 因为限制首个错误，所以需要一个个处理错误信息，然后移除记录
        Map<String, String> errorNo = new HashMap<>(result.getValidateResult().errorSize());
        // Each validation error is mapped back to its bill number through the primary key. Only
        // the first error info of each is kept, and keys not found in pls are skipped.
        for (ValidateResult validateError : result.getValidateResult().getValidateErrors()) {
            List<OperateErrorInfo> errorInfos = validateError.getAllErrorInfo();
            if (CollectionUtils.isEmpty(errorInfos)) {
                continue;
            }
            OperateErrorInfo errorInfo = errorInfos.get(0);
            Long pk = (Long) errorInfo.getPkValue();
            String no = pls.get(pk);
            if (no == null) {
                continue;
            }
            errorNo.put(no, errorInfo.getMessage());
        }

        Iterator<ImportBillData> it = rowdatas.iterator();
        while(it.hasNext()){
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            String billNo = data.getString("billno");
            if (StringUtils.isEmpty(billNo)) {
                continue;
            }
            String errMsg = errorNo.get(billNo);
            // Every row carrying a failed bill number is dropped and logged with the error, so all
            // lines of that plan stay out of the import.
            if(errMsg != null){
                it.remove();
                logger.log(data.getInteger("rowNum"), String.format("撤销失败:%s", errMsg)).fail();
            }
        }
    }

    private Map<Long, String> queryPlsPks(List<String> updateBillNos) {
        QFilter qFilter = new QFilter("billstatus","=","C");
        qFilter.and("lock","=","0");
        qFilter.and("cancel","=","0");
        qFilter.and("billno","in",updateBillNos);

        Map<Long, String> plsPks = new HashMap<Long, String>(updateBillNos.size());
        // The data set is closed by try-with-resources. Column 0 is id and column 1 is billno, as
        // in the select list.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryPlsPks", "mps_scheduleplan", "id,billno", qFilter.toArray(), null)) {
            for (Row row : ds) {
                plsPks.put(row.getLong(0), row.getString(1));
            }
        }

        return plsPks;
    }

    /**
     * 只允许按单据编号覆盖更新
     * @return
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = super.getOverrideFieldsConfig();
        // Keeps only the option whose value is billno, so no other key can be chosen for override
        // matching.
        items = items.stream().filter(i-> StringUtils.equals("billno", (i.getValue())))
                .collect(Collectors.toList());
        return items;
    }

    /**
     * 是否是更新
     * @return
     */
    private boolean isUpdate() {
        String type = (String)this.ctx.getOption().get("importtype");
        // Override modes are recognised by substring, so any importtype containing "override"
        // counts.
        return type.contains("override");
    }

    /**
     *不允许处理的字段
     * @return
     */
    private Set<String> getUnUpdateField() {
        // Fields an update must not change: org, materiel, configuredcode, tracknumber, orderqty
        // and the three source fields. A new set is built on every call.
        Set<String> fields = new HashSet<>();
        fields.add("org");
        fields.add("materiel");
        fields.add("configuredcode");
        fields.add("tracknumber");
        fields.add("orderqty");
        fields.add("sourcebilltypeid");
        // 来源单据编号
        fields.add("sourcebillno");
        // 来源单据行号
        fields.add("sourceentryseq");
        return fields;
    }
}
