// Stand-in for the host platform (kd.bos): the base of a form plug-in, whose events the host fires.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractFormPlugin {
    private final Set<String> clickKeys = new HashSet<>();
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public Set<String> getClickKeys() {
        return clickKeys;
    }

    /**
     * Only records the keys, which FormView.click checks; the platform's version adds the plug-in
     * as a click listener to each named control.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(Set.of(keys));
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void click(EventObject evt) {
    }
}
