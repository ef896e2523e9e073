/* Stand-in of the host platform's FormShowParameter, written from what this project calls: what opening a form needs. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;

    private OperationStatus status = OperationStatus.ADDNEW;

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setShowTitle(boolean showTitle) {
        // the stand-in draws no window
    }

    @Override
    public String toString() {
        return new JSONObject().fluentPut("formId", formId).fluentPut("customParams", customParams).toJSONString();
    }

    /** How a form opens; the stand-in draws no window, so nothing of it is kept. */
    public static class OpenStyle {

        public void setShowType(ShowType showType) {
        }

        public void setInlineStyleCss(StyleCss inlineStyleCss) {
        }
    }
}
