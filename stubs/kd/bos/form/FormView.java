// Stand-in for the host platform (kd.bos): the host's part. Opens a form from the project's metadata, creates
// its plug-ins, fires their events as the host does, and records what the plug-ins show and return.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Set<String> BILL_OPERATIONS = Set.of("save", "submit", "audit", "unaudit");
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Set<String> hidden = new HashSet<>();
    public final List<CellStyleRule> cellStyleRules = new ArrayList<>();
    public FormView child;
    public Object returnedData;
    public boolean loading;
    public boolean closed;
    private final FormShowParameter parameter;
    private final JSONObject form;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();

    public static FormView show(FormShowParameter parameter) {
        return new FormView(parameter);
    }

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        String formId = parameter.getFormId();
        form = EntityMetadataCache.form(formId);
        JSONObject types = form.getJSONObject("controls");
        for (String key : types.keySet()) {
            String type = types.getString(key);
            Control control = "BasedataEdit".equals(type) ? new BasedataEdit() : "TextEdit".equals(type) ? new TextEdit()
                    : "BillList".equals(type) ? new BillList() : "ReportList".equals(type) ? new ReportList() : new Control();
            control.setKey(key);
            controls.put(key, control);
        }
        model = new DataModel(new DynamicObject(formId), e -> fire(p -> p.propertyChanged(e)));
        for (Object type : form.getJSONArray(parameter instanceof ListShowParameter ? "list" : "plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) EntityMetadataCache.newInstance((String) type);
            plugin.setView(this);
            plugins.add(plugin);
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setDataEntity(ORM.load(formId, pk));
        } else {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
            if (parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null) {
                ((ReportShowParameter) parameter).getQueryParam().getFilter().getItems().forEach(model::setValue);
            }
        }
        fire(p -> p.afterBindData(new EventObject(this)));
        if ("report".equals(form.getString("kind"))) {
            fire(p -> ((AbstractReportFormPlugin) p).setCellStyleRules(cellStyleRules));
        }
    }

    /** Runs a plug-in event; a business error is shown to the user and stops it. */
    private boolean run(Runnable event) {
        try {
            event.run();
            return true;
        } catch (KDBizException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    private boolean fire(Consumer<AbstractFormPlugin> event) {
        return run(() -> plugins.forEach(event));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            return null;
        }
        int shown = errors.size();
        for (Control control : controls.values()) {
            Object value = model.getValue(control.getKey());
            if (control instanceof TextEdit && ((TextEdit) control).isMustInput() && (value == null || value.toString().isBlank())) {
                errors.add(String.format("Field %s is mandatory.", control.getKey()));
            }
        }
        if (errors.size() > shown) {
            return null;
        }
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        if ("bill".equals(form.getString("kind")) && !(parameter instanceof ListShowParameter)) {
            if (BILL_OPERATIONS.contains(operateKey)) {
                if (operateKey.startsWith("s")) {
                    SaveServiceHelper.save(new DynamicObject[] { data });
                }
                result = OperationServiceHelper.executeOperate(operateKey, parameter.getFormId(), new Object[] { data.getPkValue() },
                        OperateOption.create());
            }
            if (BILL_OPERATIONS.contains(operateKey) || "refresh".equals(operateKey)) {
                model.setDataEntity(ORM.load(parameter.getFormId(), data.getPkValue()));
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The user clicks a button. */
    public void click(String key) {
        EventObject event = new EventObject(getControl(key));
        fire(p -> {
            if (p.getClickKeys().contains(key)) {
                p.click(event);
            }
        });
    }

    /** The user opens the F7 of a base-data field: the referenced records that pass its filters, or null when refused. */
    public List<DynamicObject> f7(String key) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(EntityMetadataCache.ref(parameter.getFormId(), key));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, new DataEntityProperty(key), list);
        if (!run(() -> edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event)))) {
            return null;
        }
        return Arrays.asList(BusinessDataServiceHelper.load(list.getFormId(), "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0])));
    }

    /** The user selects a list row by bill pk and entry pk. */
    public void select(Object pk, Object entryPk) {
        ((BillList) getControl("billlistap")).getSelectedRows().add(new ListSelectedRow(pk, entryPk));
    }

    /** The user runs a report's query with the filter panel's values; null when refused. */
    public ReportQueryParam query() {
        ReportQueryParam query = new ReportQueryParam();
        for (String key : model.getDataEntity().getValues().keySet()) {
            query.getFilter().addFilterItem(key, model.getValue(key));
        }
        boolean done = fire(p -> ((AbstractReportFormPlugin) p).beforeQuery(query)) && fire(p -> ((AbstractReportFormPlugin) p).afterQuery(query));
        return done ? query : null;
    }

    /** The user double-clicks row i of the report list. */
    public void doubleClick(int row) {
        ReportList list = getControl("reportlistap");
        RowClickEvent event = new RowClickEvent(list, row);
        run(() -> list.getRowClickListeners().forEach(l -> l.entryRowDoubleClick(event)));
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    /**
     * Records the parameter and, only when the form id has metadata, builds the child view at
     * once, firing its open events synchronously; the platform opens the form on the client
     * instead.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        if (EntityMetadataCache.form(shown.getFormId()) != null) {
            child = new FormView(shown);
        }
    }

    /**
     * Only stores the data in returnedData, and no parent callback ever receives it here; the
     * platform hands it to the parent's closed callback when this view closes.
     */
    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /**
     * Only sets closed; the platform's view closes the page, which then fires the parent's closed
     * callback.
     */
    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        if (visible) {
            hidden.removeAll(Arrays.asList(keys));
        } else {
            hidden.addAll(Arrays.asList(keys));
        }
    }

    /**
     * Does nothing in this stub, whereas the platform's view refreshes the named control on the
     * client from the model.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only sets loading and ignores the text; the platform's view shows a loading mask with that
     * text.
     */
    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    @Override
    public void showTipNotification(String text) {
        tips.add(text);
    }

    @Override
    public void showErrorNotification(String text) {
        errors.add(text);
    }

    @Override
    public void showMessage(String text) {
        messages.add(text);
    }
}
