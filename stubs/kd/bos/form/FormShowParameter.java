// Stand-in for the platform: what to open (form id, custom params, open style, close callback).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private Map<String, Object> customParams = new HashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    /** The live, changeable map. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new HashMap<>() : customParams;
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

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** Stand-in helper: copies this parameter's common settings onto another (the same params map). */
    public <T extends FormShowParameter> T copyTo(T target) {
        target.setFormId(formId);
        target.setCaption(caption);
        target.setPageId(pageId);
        target.setParentPageId(parentPageId);
        target.setCustomParams(customParams);
        ((FormShowParameter) target).openStyle = openStyle;
        target.setCloseCallBack(closeCallBack);
        target.setStatus(status);
        return target;
    }

    @Override
    public String toString() {
        return formId + customParams;
    }
}
