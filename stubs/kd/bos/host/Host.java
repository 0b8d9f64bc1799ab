// Stand-in for the platform: the host driver; opens forms through the metadata file and acts as a user on them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FormMeta;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;

/**
 * A form's registration (metadata file "forms"): kind, entity, plugins; a plain form's "list" names the entity its
 * list "billlistap" shows; a list's "columns" and "filters" give its columns and common filter fields; "defaults"
 * gives field values a new record starts with, "createdate" a create-date field it starts with the time in, and
 * "mustinput" the fields a save refuses to leave empty.
 * Every user action catches a KDBizException the way the platform does: its message becomes an error notification
 * on the view acted on.
 */
public final class Host {
    private static JSONObject formsJson;

    private Host() {
    }

    // ---------------------------------------------------------------- opening

    /** Opens a form (a bill opens a new record). */
    public static FormView open(String formId) {
        return open(formId, new HashMap<>());
    }

    /** Opens a form with custom params (a bill opens a new record). */
    public static FormView open(String formId, Map<String, Object> customParams) {
        return open(rootParameter(formId, null, customParams), null);
    }

    /** Opens a bill form on the stored record with this primary key. */
    public static FormView openBill(String formId, Object pk) {
        return openBill(formId, pk, new HashMap<>());
    }

    public static FormView openBill(String formId, Object pk, Map<String, Object> customParams) {
        return open(rootParameter(formId, pk, customParams), null);
    }

    /** Opens a form with these plugin classes in place of the registered ones (e.g. a gated list without its gate). */
    public static FormView openWithPlugins(String formId, Map<String, Object> customParams, Class<?>... plugins) {
        List<String> names = new ArrayList<>();
        Arrays.stream(plugins).forEach(c -> names.add(c.getName()));
        return open(rootParameter(formId, null, customParams), null, names);
    }

    /**
     * Opens a form whose new record starts with these field values besides the registered defaults (what the page
     * hosting the form fills in, e.g. the numberid and number fields of tctrc_new_evalution).
     */
    public static FormView openWithValues(String formId, Map<String, Object> customParams, Map<String, Object> values) {
        return open(rootParameter(formId, null, customParams), null, null, values);
    }

    /** Opens what a show parameter names, as a child of parent (null for a first page). */
    public static FormView open(FormShowParameter param, FormView parent) {
        return open(param, parent, null);
    }

    private static FormView open(FormShowParameter param, FormView parent, List<String> pluginNames) {
        return open(param, parent, pluginNames, null);
    }

    private static FormView open(FormShowParameter param, FormView parent, List<String> pluginNames, Map<String, Object> values) {
        String formId = param.getFormId();
        FormMeta meta = EntityMetadataCache.getFormMeta(formId);
        String billFormId = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId() : null;
        if (meta == null && billFormId != null) {
            meta = EntityMetadataCache.getFormIds().stream().map(EntityMetadataCache::getFormMeta)
                    .filter(m -> billFormId.equals(m.entity()) && ("list".equals(m.kind()) || "treelist".equals(m.kind())))
                    .findFirst().orElse(null);
        }
        String kind = meta != null && meta.kind() != null ? meta.kind()
                : param instanceof ListShowParameter ? "list" : param instanceof BillShowParameter ? "bill" : "form";
        String designId = meta != null ? meta.formId() : formId;
        String entity = billFormId != null ? billFormId : meta != null && meta.entity() != null ? meta.entity()
                : form(designId).getString("list");
        if (("list".equals(kind) || "treelist".equals(kind)) && !(param instanceof ListShowParameter)) {
            ListShowParameter list = param.copyTo(new ListShowParameter());
            list.setBillFormId(entity);
            param = list;
        } else if ("bill".equals(kind) && !(param instanceof BillShowParameter)) {
            param = param.copyTo(new BillShowParameter());
        }
        FormView view = new FormView(formId, kind, entity, param, parent);
        if (parent != null) {
            parent.addShown(view);
        }
        view.setListDesign(columns(designId), filterFields(designId));
        JSONArray mustInput = form(designId).getJSONArray("mustinput");
        if (mustInput != null) {
            view.setMustInput(mustInput.toJavaList(String.class));
        }
        JSONObject defaults = form(designId).getJSONObject("defaults");
        String createDate = form(designId).getString("createdate");
        if (defaults != null || values != null || createDate != null) {
            Map<String, Object> start = new HashMap<>(defaults == null ? Map.of() : defaults);
            start.putAll(values == null ? Map.of() : values);
            if (createDate != null) {
                start.put(createDate, new java.util.Date());
            }
            view.setDefaults(start);
        }
        List<String> plugins = pluginNames != null ? pluginNames : meta != null ? meta.plugins() : List.of();
        plugins.forEach(name -> view.addPlugin(newPlugin(name)));
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        run(view, () -> {
            view.start(pk);
            return null;
        });
        return view;
    }

    private static FormShowParameter rootParameter(String formId, Object pk, Map<String, Object> customParams) {
        FormMeta meta = EntityMetadataCache.getFormMeta(formId);
        String kind = meta == null ? "form" : meta.kind();
        FormShowParameter param;
        if ("list".equals(kind) || "treelist".equals(kind)) {
            param = new ListShowParameter();
            ((ListShowParameter) param).setBillFormId(meta.entity());
        } else if ("bill".equals(kind)) {
            param = new BillShowParameter();
            ((BillShowParameter) param).setPkId(pk);
        } else {
            param = new FormShowParameter();
        }
        param.setFormId(formId);
        param.setCustomParams(new HashMap<>(customParams == null ? Map.of() : customParams));
        return param;
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    /** The bill form of an entity: a registered bill form showing it, else the entity's own name. */
    public static String billFormOf(String entity) {
        return EntityMetadataCache.getFormIds().stream().map(EntityMetadataCache::getFormMeta)
                .filter(m -> "bill".equals(m.kind()) && entity != null && entity.equals(m.entity()))
                .map(FormMeta::formId).findFirst().orElse(entity);
    }

    // ---------------------------------------------------------------- what a user does

    /** Clicks a control (a dynamic key first goes through onGetControl). */
    public static void click(FormView view, String key) {
        run(view, () -> {
            view.click(key);
            return null;
        });
    }

    /** Clicks a toolbar item (heard by the item-click listeners of every toolbar). */
    public static void itemClick(FormView view, String itemKey) {
        itemClick(view, null, itemKey);
    }

    public static void itemClick(FormView view, String toolbarKey, String itemKey) {
        run(view, () -> {
            view.itemClick(toolbarKey, itemKey);
            return null;
        });
    }

    /** Sets a field (raises propertyChanged). */
    public static void setValue(FormView view, String key, Object value) {
        run(view, () -> {
            view.getModel().setValue(key, value);
            return null;
        });
    }

    /** Sets a field of an entry row, focusing that row first (raises propertyChanged). */
    public static void setEntryValue(FormView view, String entryKey, String key, Object value, int row) {
        run(view, () -> {
            view.getModel().setEntryCurrentRowIndex(entryKey, row);
            view.getModel().setValue(key, value, row);
            return null;
        });
    }

    /** Adds an entry row (raises afterAddRow); returns its index, or -1 when refused. */
    public static int addEntryRow(FormView view, String entryKey) {
        Integer index = run(view, () -> view.getModel().createNewEntryRow(entryKey));
        return index == null ? -1 : index;
    }

    /** Selects list rows by primary key. */
    public static void selectRows(FormView view, Object... pks) {
        view.selectRows(pks);
    }

    /** Clicks a list hyperlink in the row with this primary key. */
    public static void hyperLinkClick(FormView view, String fieldName, Object pk) {
        run(view, () -> {
            view.hyperLinkClick(fieldName, pk);
            return null;
        });
    }

    /** Clicks a hyperlink cell of an entry grid. */
    public static void entryHyperLinkClick(FormView view, String entryKey, String fieldName, int row) {
        run(view, () -> {
            view.entryHyperLinkClick(entryKey, fieldName, row);
            return null;
        });
    }

    /** Selects entry grid rows. */
    public static void selectEntryRows(FormView view, String entryKey, Integer... rows) {
        run(view, () -> {
            view.selectEntryRows(entryKey, rows);
            return null;
        });
    }

    /** Runs an operation; returns its result (not successful when cancelled or refused). */
    public static OperationResult operate(FormView view, String operateKey) {
        OperationResult result = run(view, () -> view.invokeOperation(operateKey));
        return result == null ? new OperationResult(false) : result;
    }

    /** Answers the last confirmation shown on the view. */
    public static void confirm(FormView view, MessageBoxResult result) {
        run(view, () -> {
            view.answerConfirm(result);
            return null;
        });
    }

    /** Closes a child form returning data (returnDataToParent + close): the parent's closedCallBack hears it. */
    public static void close(FormView child, Object data) {
        run(child, () -> {
            child.returnDataToParent(data);
            child.close();
            return null;
        });
    }

    /** Clicks a tree node of a tree list. */
    public static void treeNodeClick(FormView view, Object nodeId) {
        run(view, () -> {
            view.treeNodeClick(nodeId);
            return null;
        });
    }

    /** Opens a base-data field's choices; returns the filters its F7 listeners added. */
    public static List<QFilter> f7(FormView view, String fieldKey) {
        List<QFilter> filters = run(view, () -> view.f7(fieldKey, 0));
        return filters == null ? new ArrayList<>() : filters;
    }

    /** Searches a list with a common filter field and its values. */
    public static void search(FormView view, String fieldName, Object... values) {
        run(view, () -> {
            view.search(fieldName, values);
            return null;
        });
    }

    private static <T> T run(FormView view, Supplier<T> action) {
        try {
            return action.get();
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return null;
        }
    }

    // ---------------------------------------------------------------- list design from the metadata file

    /** "columns": ["field", {"key": "label", "type": "text"}] (type text = the plugin supplies the text). */
    private static List<ListColumn> columns(String formId) {
        List<ListColumn> out = new ArrayList<>();
        fieldTypes(formId, "columns").forEach((key, type) -> out.add(new ListColumn(key, "text".equals(type))));
        return out;
    }

    /** "filters": ["field", {"key": "runtime", "type": "date"}]: the list's common filter fields. */
    private static Map<String, String> filterFields(String formId) {
        return fieldTypes(formId, "filters");
    }

    /** A list design entry ["field", {"key": ..., "type": ...}] as field -> type (null for a plain field). */
    private static Map<String, String> fieldTypes(String formId, String name) {
        Map<String, String> out = new LinkedHashMap<>();
        JSONArray fields = form(formId).getJSONArray(name);
        if (fields != null) {
            for (Object f : fields) {
                if (f instanceof JSONObject) {
                    out.put(((JSONObject) f).getString("key"), ((JSONObject) f).getString("type"));
                } else {
                    out.put(String.valueOf(f), null);
                }
            }
        }
        return out;
    }

    private static synchronized JSONObject form(String formId) {
        if (formsJson == null) {
            formsJson = new JSONObject();
            try (InputStream in = Host.class.getResourceAsStream("/tctrc-metadata.json")) {
                if (in != null) {
                    JSONObject forms = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("forms");
                    formsJson = forms == null ? new JSONObject() : forms;
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read /tctrc-metadata.json", e);
            }
        }
        JSONObject f = formsJson.getJSONObject(formId);
        return f == null ? new JSONObject() : f;
    }
}
