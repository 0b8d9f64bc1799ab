package kd.taxc.tctrc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * Opens forms from a view.
 */
public class PageShowCommon {

    private PageShowCommon() {
    }

    /**
     * Opens formId with that show type and a copy of the params. Its close comes back to the
     * plugin's closedCallBack with the action id formId.
     */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter parameter = newParameter(formId, params);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(parameter);
    }

    /**
     * Embeds formId, with a copy of the params, in the container targetKey of the view.
     */
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> params) {
        FormShowParameter parameter = newParameter(formId, params);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(targetKey);
        view.showForm(parameter);
    }

    private static FormShowParameter newParameter(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params == null ? new HashMap<>() : new HashMap<>(params));
        return parameter;
    }
}
