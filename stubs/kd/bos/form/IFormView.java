// Stand-in for the host platform (kd.bos): the view a plug-in drives.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    DataModel getModel();

    <T extends Control> T getControl(String key);

    PageCache getPageCache();

    OperationResult invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void showLoading(LocaleString text);

    void hideLoading();

    void showTipNotification(String text);

    void showErrorNotification(String text);

    void showMessage(String text);
}
