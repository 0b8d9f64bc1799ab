// Stand-in for the platform: a form page as plugins see it (what it shows and what it sends to the browser).
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    String getPageId();

    <T> T getService(Class<T> serviceClass);

    void close();

    void returnDataToParent(Object data);

    void sendFormAction(IFormView view);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    OperationResult invokeOperation(String operateKey);

    void openUrl(String url);
}
