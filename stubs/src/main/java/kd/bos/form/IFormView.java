/* Stand-in of the host platform's IFormView, written from what this project calls. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    PageCache getPageCache();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, String fullDetail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customParam);

    void showForm(FormShowParameter parameter);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void updateView();

    void updateView(String key);
}
