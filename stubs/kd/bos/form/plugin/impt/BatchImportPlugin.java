// Stand-in for the host platform (kd.bos): the base of an import plug-in, and the host's import that runs it.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;
    private String entity;

    /** Imports rows (JSON objects with rowNum; base data as {"number": ...}) into a bill with its import plug-in. */
    public static ImportLogger importData(String entity, String importType, List<JSONObject> rows) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        for (JSONObject row : rows) {
            for (String key : row.keySet()) {
                String ref = EntityMetadataCache.ref(entity, key);
                mapping.getCols().put(key, new ImportEntityMapping.ColInfo(ref == null ? null : "number", false));
            }
        }
        BatchImportPlugin plugin = create(entity);
        plugin.ctx = new ImportContext(Map.of("importtype", importType));
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> datas = rows.stream().map(r -> new ImportBillData(r, mapping)).collect(Collectors.toCollection(ArrayList::new));
        plugin.beforeSave(datas, logger);
        plugin.save(datas, logger);
        return logger;
    }

    /** The choice of fields to match on that the host's import offers when the user picks the override mode. */
    public static List<ComboItem> overrideFields(String entity) {
        return create(entity).getOverrideFieldsConfig();
    }

    private static BatchImportPlugin create(String entity) {
        BatchImportPlugin plugin = (BatchImportPlugin) EntityMetadataCache.newInstance(EntityMetadataCache.form(entity).getString("import"));
        plugin.entity = entity;
        return plugin;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Stores the rows as new bills, or in override mode over the bill of the same billno. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        boolean override = ((String) ctx.getOption().get("importtype")).contains("override");
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            DynamicObject[] found = override ? BusinessDataServiceHelper.load(entity, "id",
                    new QFilter[] { new QFilter("billno", "=", data.getString("billno")) }) : new DynamicObject[0];
            DynamicObject bill = found.length > 0 ? found[0] : new DynamicObject(entity);
            if (found.length == 0) {
                bill.set("billstatus", "A");
            }
            for (String key : data.keySet()) {
                String ref = EntityMetadataCache.ref(entity, key);
                Object value = data.get(key);
                if (ref != null && value != null) {
                    DynamicObject record = QueryServiceHelper.queryOne(ref, "id",
                            new QFilter[] { new QFilter("number", "=", data.getJSONObject(key).getString("number")) });
                    value = record == null ? null : record.get("id");
                }
                if (!"rowNum".equals(key)) {
                    bill.set(key, value);
                }
            }
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
        return new ApiResult();
    }

    /** The fields an override import may match on: billno and the bill's base-data fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem("billno"));
        EntityMetadataCache.fields(entity).keySet().forEach(key -> items.add(new ComboItem(key)));
        return items;
    }
}
