/*
 * Dialog for changing production status: the user picks an option, and option "2" also takes a
 * return reason entered in panel flexpanelap2. The panel starts hidden after binding.
 * propertyChanged shows it and makes the reason mandatory only while option "2" is selected. When
 * the "markstatus" operation completes, the chosen option is returned to the parent as a
 * Base64-serialized map, together with the reason for option "2".
 */
package kd.mmc.mps.formplugin.schedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *  变更生产状态
 *
 */
public class MpsScheduleMakeStatusPlugin extends AbstractFormPlugin {

    private static final String MARKSTATUS = "markstatus";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"flexpanelap2"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        final FormOperate op = (FormOperate) afterDoOperationEventArgs.getSource();
        final String key = op.getOperateKey();
        if(MARKSTATUS.equals(key)){
            Object radiogroupfield = this.getModel().getValue("radiogroupfield"); // 选项类型
            Map<String,Object> returnMessage = new HashMap<>(8);
            returnMessage.put("radiogroupfield", radiogroupfield);

            // The reason is sent only for option "2". For other options the map holds just
            // "radiogroupfield", even if a reason was typed earlier.
            if("2".equals(radiogroupfield)){
                // 退回原因
                Object renturnreason = this.getModel().getValue("renturnreason"); // 退回原因
                returnMessage.put("renturnreason", renturnreason);
            }
            this.getView().returnDataToParent(SerializationUtils.serializeToBase64(returnMessage));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 选项类型
        if("radiogroupfield".equals(name)){
            // Only the first change in the set is examined. The must-input flag is switched
            // together with visibility, so the reason is never required while its panel is hidden.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if("2".equals(newValue)){ // 表示退回生产
                this.getView().setVisible(true, new String[]{"flexpanelap2"});
                TextEdit textEdit = this.getControl("renturnreason");
                textEdit.setMustInput(true);
            }else{
                this.getView().setVisible(false, new String[]{"flexpanelap2"});
                TextEdit textEdit = this.getControl("renturnreason");
                textEdit.setMustInput(false);
            }
        }
    }
}
