// Stand-in for the platform: a form page; raises the plugins' events and records what the browser would get.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final AtomicInteger PAGES = new AtomicInteger();

    /** A notification shown to the user: type "tip", "success" or "error", and its text. */
    public static class Notification {
        public final String type;
        public final String text;

        Notification(String type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + ": " + text;
        }
    }

    /** A confirmation waiting for the user's answer. */
    public static class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    private final String formId;
    private final String kind;
    private final String entity;
    private final FormShowParameter param;
    private final FormView parent;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy client = new ClientViewProxy();
    private FormDataModel model;
    private boolean newData = true;
    private boolean opened;
    private boolean closed;

    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, List<ClickListener>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<ItemClickListener>> itemClickListeners = new LinkedHashMap<>();

    private final List<Notification> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<Map.Entry<String, Map<String, Object>>> metadataUpdates = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, FormView> embedded = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Object> returnedData = new ArrayList<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<Confirm> confirmHistory = new ArrayList<>();
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();
    private final Set<String> dateFilters = new java.util.HashSet<>();
    private List<ListColumn> declaredColumns = new ArrayList<>();
    private Object treeNodeId;
    private Map<String, Object> defaults = new LinkedHashMap<>();
    private List<String> mustInput = List.of();

    public FormView(String formId, String kind, String entity, FormShowParameter param, FormView parent) {
        this.formId = formId;
        this.kind = kind == null ? "form" : kind;
        this.entity = entity;
        this.param = param;
        this.parent = parent;
        if (param.getPageId() == null) {
            param.setPageId(pageId);
        }
    }

    // ---------------------------------------------------------------- opening

    /** Stand-in helper for the host: the plugins, in order. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Stand-in helper for the host: the list's columns and common filter fields (field -> type) from the metadata file. */
    public void setListDesign(List<ListColumn> columns, Map<String, String> filterFields) {
        this.declaredColumns = columns;
        filterFields.forEach((f, type) -> {
            filterColumns.add(new FilterColumn(f));
            if ("date".equals(type)) {
                dateFilters.add(f);
            }
        });
    }

    /** Stand-in helper for the host: field defaults of a new record (the form design's default values). */
    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = defaults;
    }

    public void setMustInput(List<String> fields) {
        this.mustInput = fields;
    }

    /** Raises the opening events in the platform's order; a cancelled pre-open stops with an error notification. */
    public void start(Object pk) {
        model = new FormDataModel(this, loadData(pk));
        if (newData) {
            defaults.forEach((k, v) -> model.getDataEntity().set(k, v));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            showErrorNotification(pre.getCancelMessage());
            if (parent != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            }
            return;
        }
        opened = true;
        if (entity != null && !"bill".equals(kind)) {
            BillList list = getControl("billlistap");
            list.setEntityId(entity);
            if (param instanceof ListShowParameter) {
                list.setSelection(((ListShowParameter) param).getListSelectedRowCollection());
            }
        }
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        if (newData) {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        if (isList()) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(filterColumns);
            listPlugins().forEach(p -> p.filterContainerInit(args));
            filterColumns.forEach(c -> filterValues.put(c.getFieldName(),
                    c.getDefaultValues().isEmpty() ? Arrays.asList(c.getDefaultValue()) : c.getDefaultValues()));
        }
        loadLists();
    }

    private DynamicObject loadData(Object pk) {
        if ("bill".equals(kind) && entity != null) {
            if (pk != null && !"0".equals(String.valueOf(pk))) {
                DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entity);
                if (stored != null) {
                    newData = false;
                    return stored;
                }
            }
            return BusinessDataServiceHelper.newDynamicObject(entity);
        }
        return new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
    }

    private boolean isList() {
        return "list".equals(kind) || "treelist".equals(kind);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> out.add((AbstractListPlugin) p));
        return out;
    }

    private void loadLists() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList && ((BillList) c).getEntityId() != null) {
                loadList((BillList) c);
            }
        }
    }

    /** Loads a list's rows: setFilter, (first time) the columns, then packageData per row and column. */
    public void loadList(BillList list) {
        if (list.getEntityId() == null) {
            return;
        }
        boolean main = "billlistap".equalsIgnoreCase(list.getKey());
        List<QFilter> filters = new ArrayList<>(list.getQueryFilterParameter().getQFilters());
        if (main && param instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) param).getListFilterParameter().getQFilters());
        }
        if (main) {
            filterValues.forEach((field, values) -> {
                QFilter filter = commonFilter(field, values);
                if (filter != null) {
                    filters.add(filter);
                }
            });
            if (treeNodeId != null) {
                filters.add(new QFilter("group", "=", treeNodeId));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(list, filters);
        Set<Object> heard = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        if (main) {
            for (AbstractListPlugin p : listPlugins()) {
                heard.add(p);
                p.setFilter(setFilter);
            }
        }
        for (SetFilterListener l : new ArrayList<>(list.getSetFilterListeners())) {
            if (heard.add(l)) {
                l.setFilter(setFilter);
            }
        }
        list.setLastFilters(new ArrayList<>(setFilter.getQFilters()));
        for (CreateListDataProviderListener l : list.getCreateListDataProviderListeners()) {
            l.createListDataProvider(new BeforeCreateListDataProviderArgs(list));
        }
        // Every matching row is loaded at once with no paging. In the platform, a bill list
        // fetches its rows page by page.
        DynamicObject[] rows = BusinessDataServiceHelper.load(list.getEntityId(), "id", setFilter.getQFilters().toArray(new QFilter[0]));
        if (list.getLoadCount() == 0) {
            createColumns(list, main, rows);
        }
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IListColumn column : list.getColumns()) {
                if (column instanceof kd.bos.list.AbstractListColumn && ((kd.bos.list.AbstractListColumn) column).getVisible() == 0) {
                    continue;
                }
                String key = column.getListFieldKey();
                AbstractColumnDesc desc = column instanceof ListColumn && ((ListColumn) column).isDynamicText()
                        ? new DynamicTextColumnDesc(key) : new ColumnDesc(key);
                PackageDataEvent event = new PackageDataEvent(desc, row);
                if (main) {
                    listPlugins().forEach(p -> p.packageData(event));
                }
                values.put(key, event.isFormatted() ? event.getFormatValue() : row.get(key));
            }
            shown.add(values);
        }
        list.setLoaded(Arrays.asList(rows), shown);
    }

    private void createColumns(BillList list, boolean main, DynamicObject[] rows) {
        List<IListColumn> columns = new ArrayList<>();
        if (!declaredColumns.isEmpty() && main) {
            for (ListColumn c : declaredColumns) {
                columns.add(new ListColumn(c.getKey(), c.isDynamicText()));
            }
        } else if (rows.length > 0) {
            for (String key : rows[0].keys()) {
                if (!(rows[0].get(key) instanceof java.util.Collection)) {
                    columns.add(new ListColumn(key, false));
                }
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        if (main) {
            listPlugins().forEach(p -> p.beforeCreateListColumns(args));
        }
        for (CreateListColumnsListener l : list.getCreateListColumnsListeners()) {
            l.createListColumns(args);
        }
        list.setColumns(args.getListColumns());
    }

    // ---------------------------------------------------------------- events raised by the model

    void firePropertyChanged(String key, int rowIndex, DynamicObject owner, Object old, Object now) {
        PropertyChangedArgs args = new PropertyChangedArgs(new FieldProp(key),
                new ChangeData[] {new ChangeData(rowIndex, owner, old, now)});
        new ArrayList<>(plugins).forEach(p -> p.propertyChanged(args));
    }

    void fireAfterAddRow(String entryKey, int index, DynamicObject row) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(new FieldProp(entryKey),
                new RowDataEntity[] {new RowDataEntity(index, row)});
        new ArrayList<>(plugins).forEach(p -> p.afterAddRow(args));
    }

    // ---------------------------------------------------------------- listener registration (AbstractFormPlugin)

    public void addClickListener(String key, ClickListener listener) {
        clickListeners.computeIfAbsent(key.toLowerCase(), k -> new ArrayList<>()).add(listener);
    }

    public void addItemClickListener(String toolbarKey, ItemClickListener listener) {
        itemClickListeners.computeIfAbsent(toolbarKey.toLowerCase(), k -> new ArrayList<>()).add(listener);
    }

    // ---------------------------------------------------------------- what a user does (the host calls these)

    /** Clicks a control: its click listeners (addClickListeners and the control's own) hear it. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            return;
        }
        EventObject evt = new EventObject(control);
        List<ClickListener> listeners = new ArrayList<>(clickListeners.getOrDefault(key.toLowerCase(), List.of()));
        control.getClickListeners().stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
        listeners.forEach(l -> l.click(evt));
    }

    /** Clicks a toolbar item: the item-click listeners of that toolbar (any toolbar when null) hear it. */
    public void itemClick(String toolbarKey, String itemKey) {
        List<ItemClickListener> listeners = new ArrayList<>();
        itemClickListeners.forEach((toolbar, ls) -> {
            if (toolbarKey == null || toolbar.equalsIgnoreCase(toolbarKey)) {
                ls.stream().filter(l -> !listeners.contains(l)).forEach(listeners::add);
            }
        });
        if (isList()) {
            listPlugins().stream().filter(p -> !listeners.contains(p)).forEach(listeners::add);
        }
        String toolbar = toolbarKey != null ? toolbarKey
                : itemClickListeners.isEmpty() ? "toolbarap" : itemClickListeners.keySet().iterator().next();
        Control source = getControl(toolbar);
        ItemClickEvent evt = new ItemClickEvent(source == null ? this : source, itemKey);
        listeners.forEach(l -> l.itemClick(evt));
    }

    /** Selects list rows by primary key (the last becomes the current row). */
    public void selectRows(Object... pks) {
        BillList list = getControl("billlistap");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(selectedRow(list, pk));
        }
        list.setSelection(rows);
    }

    private ListSelectedRow selectedRow(BillList list, Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        DynamicObject data = null;
        for (DynamicObject r : list.getRows()) {
            if (String.valueOf(r.getPkValue()).equals(String.valueOf(pk))) {
                data = r;
            }
        }
        if (data == null && list.getEntityId() != null) {
            data = BusinessDataServiceHelper.loadSingle(pk, list.getEntityId());
        }
        if (data != null) {
            row.setName(data.getString("name"));
            row.setNumber(data.getString("number"));
            row.setMainOrgId(data.getLong("org.id"));
        }
        return row;
    }

    /** Clicks a list hyperlink in the row with this primary key; unless cancelled the row's bill opens. */
    public void hyperLinkClick(String fieldName, Object pk) {
        BillList list = getControl("billlistap");
        ListSelectedRow row = selectedRow(list, pk);
        if (list.getSelectedRows().isEmpty()) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(row);
            list.setSelection(rows);
        }
        list.setCurrentSelectedRow(row);
        int index = Math.max(0, list.getRowIds().stream().map(String::valueOf).toList().indexOf(String.valueOf(pk)));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, index));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(list, pk, OperationStatus.EDIT);
        }
    }

    /** Opens the bill form of the list's entity in a new tab, on a stored record or (pk null) a new one. */
    private void showBill(BillList list, Object pk, OperationStatus status) {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(Host.billFormOf(list.getEntityId()));
        bill.setPkId(pk);
        bill.setStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }

    /** Clicks a hyperlink cell of an entry grid: the grid's hyperlink listeners hear it. */
    public void entryHyperLinkClick(String entryKey, String fieldName, int rowIndex) {
        model.setEntryCurrentRowIndex(entryKey, rowIndex);
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, fieldName, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(evt);
        }
    }

    /** Selects entry grid rows: the grid's row-selection listeners hear it. */
    public void selectEntryRows(String entryKey, Integer... rows) {
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
        EntryGrid grid = getControl(entryKey);
        SelectRowsEvent evt = new SelectRowsEvent(grid, Arrays.asList(rows));
        for (SelectRowsEventListener l : new ArrayList<>(grid.getSelectRowsListeners())) {
            l.selectRowsChange(evt);
        }
    }

    /** Clicks a tree node: its listeners hear it, then the list loads filtered by "group" = node. */
    public void treeNodeClick(Object nodeId) {
        TreeView tree = getControl("treeview");
        TreeNodeEvent evt = new TreeNodeEvent(tree, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(tree.getTreeNodeClickListeners())) {
            l.treeNodeClick(evt);
        }
        treeNodeId = nodeId;
        loadList(getControl("billlistap"));
    }

    /**
     * Searches with a common filter field and its values (none clears it): filterContainerAfterSearchClick, then the
     * list loads with the filter of every column's current values.
     */
    public void search(String fieldName, Object... values) {
        Map<String, Object> current = new LinkedHashMap<>();
        current.put("FieldName", new ArrayList<>(List.of(fieldName)));
        current.put("Value", new ArrayList<>(Arrays.asList(values)));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current);
        listPlugins().forEach(p -> p.filterContainerAfterSearchClick(args));
        filterValues.put(fieldName, Arrays.asList(values));
        loadList(getControl("billlistap"));
    }

    /**
     * The filter of a common filter column's values: none for a column that is not an entity field or has no value;
     * "field.name" of a reference filters the reference; a date column takes two dates as a range of days (its other
     * values, the platform's preset periods, are not modelled); else the field is in the values.
     */
    private QFilter commonFilter(String fieldName, List<Object> values) {
        List<Object> given = values.stream().filter(v -> v != null && !"".equals(v)).toList();
        boolean entityField = filterColumns.stream().noneMatch(c -> c.getFieldName().equals(fieldName)
                && c instanceof CommonFilterColumn && !((CommonFilterColumn) c).isEntityField());
        if (!entityField || given.isEmpty()) {
            return null;
        }
        if (dateFilters.contains(fieldName)) {
            return given.size() != 2 ? null : new QFilter(fieldName, ">=", String.valueOf(given.get(0))).and(fieldName, "<",
                    java.time.LocalDate.parse(String.valueOf(given.get(1)).substring(0, 10)).plusDays(1).toString());
        }
        String field = fieldName;
        int dot = fieldName.indexOf('.');
        if (dot > 0 && fieldName.indexOf('.', dot + 1) < 0 && entity != null
                && EntityMetadataCache.getDataEntityType(entity).getRefTarget(fieldName.substring(0, dot)) != null) {
            field = fieldName.substring(0, dot);
        }
        return new QFilter(field, "in", given);
    }

    /** Opens a base-data field's choices: its F7 listeners hear it; returns the filters they added. */
    public List<QFilter> f7(String fieldKey, int row) {
        BasedataEdit field = getControl(fieldKey);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(field, new FieldProp(fieldKey), row);
        for (BeforeF7SelectListener l : new ArrayList<>(field.getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
        }
        return evt.getCustomQFilters();
    }

    /** Answers the last confirmation shown. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirmation is waiting on " + formId);
        }
        Confirm c = confirms.remove(confirms.size() - 1);
        c.listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, c.listener.getCallBackId(), result));
    }

    // ---------------------------------------------------------------- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        // The operation's type is chosen from its key here: save, enable, disable and refresh each
        // get a type of their own, and every other key becomes Donothing. In the platform, an
        // operation's type comes from the form's operation design, not from the key's text.
        FormOperate operate = "save".equals(operateKey) ? new Save(operateKey)
                : "enable".equals(operateKey) || "disable".equals(operateKey) ? new StatusConvert(operateKey)
                : "refresh".equals(operateKey) ? new Refresh(operateKey) : new Donothing(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        new ArrayList<>(plugins).forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            operations.add(operateKey + " (cancelled)");
            return new OperationResult(false);
        }
        // a save validates the must-input fields: an empty one fails it, and the after-operation event still follows
        List<String> empty = "save".equals(operateKey)
                ? mustInput.stream().filter(f -> java.util.Objects.toString(model.getValue(f), "").isBlank()).toList()
                : List.of();
        operations.add(empty.isEmpty() ? operateKey : operateKey + " (failed)");
        if (empty.isEmpty()) {
            platformWork(operateKey);
        } else {
            showErrorNotification("请填写：" + String.join("，", empty));
        }
        OperationResult result = new OperationResult(empty.isEmpty());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private void platformWork(String key) {
        BillList list = "bill".equals(kind) ? null : (BillList) controls.get("billlistap");
        DynamicObject data = model.getDataEntity();
        boolean stored = data.getLong("id") != 0L;
        switch (key) {
            case "save":
                if ("bill".equals(kind)) {
                    SaveServiceHelper.save(new DynamicObject[] {data});
                    newData = false;
                }
                break;
            case "delete":
                if (list != null && list.getEntityId() != null) {
                    DeleteServiceHelper.delete(list.getEntityId(),
                            new QFilter[] {new QFilter("id", "in", Arrays.asList(list.getSelectedRows().getPrimaryKeyValues()))});
                    loadList(list);
                } else if ("bill".equals(kind) && stored) {
                    DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "=", data.getLong("id"))});
                }
                break;
            case "enable":
            case "disable":
                String flag = "enable".equals(key) ? "1" : "0";
                if (list != null && list.getEntityId() != null) {
                    DynamicObject[] rows = BusinessDataServiceHelper.load(list.getSelectedRows().getPrimaryKeyValues(),
                            EntityMetadataCache.getDataEntityType(list.getEntityId()));
                    Arrays.stream(rows).forEach(r -> r.set("enable", flag));
                    SaveServiceHelper.save(rows);
                    loadList(list);
                } else if ("bill".equals(kind)) {
                    data.set("enable", flag);
                    if (stored) {
                        SaveServiceHelper.save(new DynamicObject[] {data});
                    }
                }
                break;
            case "new":
                if (list != null && list.getEntityId() != null) {
                    showBill(list, null, OperationStatus.ADDNEW);
                }
                break;
            case "refresh":
                if ("bill".equals(kind) && stored) {
                    DynamicObject again = BusinessDataServiceHelper.loadSingle(data.getLong("id"), entity);
                    if (again != null) {
                        model.setDataEntity(again);
                    }
                } else if ("form".equals(kind)) {
                    // a plain form's refresh creates its data anew and binds it again
                    model = new FormDataModel(this, loadData(null));
                    EventObject e = new EventObject(this);
                    new ArrayList<>(plugins).forEach(p -> p.afterCreateNewData(e));
                    new ArrayList<>(plugins).forEach(p -> p.beforeBindData(e));
                    new ArrayList<>(plugins).forEach(p -> p.afterBindData(e));
                }
                loadLists();
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        String k = key.toLowerCase();
        Control control = controls.get(k);
        if (control != null) {
            return (T) control;
        }
        // Controls are made from the fixed key list in newControl, not from the form's design
        // metadata as in the platform. A key the list does not know, and that no listener was
        // registered on, reaches only onGetControl, so the result is null unless a plugin supplies
        // a control.
        control = newControl(k);
        if (control == null && (clickListeners.containsKey(k) || itemClickListeners.containsKey(k))) {
            control = new Control();
        }
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            new ArrayList<>(plugins).forEach(p -> p.onGetControl(args));
            return (T) args.getControl();
        }
        control.setKey(key);
        control.setView(this);
        controls.put(k, control);
        return (T) control;
    }

    /** The control type for the keys the module uses; null for a key the form does not know (a dynamic key). */
    private static Control newControl(String k) {
        if (k.equals("billlistap")) {
            return new BillList();
        }
        if (k.equals("treeview")) {
            return new TreeView();
        }
        if (k.startsWith("filtergrid")) {
            return new FilterGrid();
        }
        if (List.of("policies", "entryrisk", "entryentity", "labelentity", "risklevelentryentity").contains(k)) {
            return new EntryGrid();
        }
        if (List.of("sbbtype", "taxtypemul").contains(k)) {
            return new MulBasedataEdit();
        }
        if (List.of("createorg", "org", "orgid", "taxtype", "runorg").contains(k)) {
            return new BasedataEdit();
        }
        if (List.of("deviatedcount", "month").contains(k)) {
            return new ComboEdit();
        }
        if (k.startsWith("listbox")) {
            return new Listbox();
        }
        if (k.contains("chart")) {
            return new PointLineChart();
        }
        if (k.startsWith("labelap") || List.of("deviationtime", "elementname", "eleinfolabel").contains(k)) {
            return new Label();
        }
        if (k.startsWith("flexpanel") && !k.contains("_")
                || List.of("sampleresultshow", "metricstrace", "sampleitemriskstandard", "compareitemriskstandard").contains(k)) {
            return new Container();
        }
        if (List.of("toolbar", "toolbarap", "advcontoolbarap").contains(k)) {
            return new Control();
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only the ClientViewProxy is served here; any other service class gives null, unlike the
        // platform, which serves further view services through getService.
        return serviceClass.isInstance(client) ? (T) client : null;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (param.getCloseCallBack() != null && param.getCloseCallBack().getPlugin() != null) {
            Object data = returnedData.isEmpty() ? null : returnedData.get(returnedData.size() - 1);
            param.getCloseCallBack().getPlugin().closedCallBack(
                    new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), data));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData.add(data);
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
        if (controls.get(key.toLowerCase()) instanceof BillList list) {
            loadList(list);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key.toLowerCase(), visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enabled.put(key.toLowerCase(), enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(new Notification("tip", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new Notification("success", message));
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(new Notification("error", message));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Opening the child form here runs its opening events at once, inside this call. In the
        // platform, showForm only sends an open action to the browser, and the child's plugins run
        // on later requests.
        FormView child = Host.open(parameter, this);
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && parameter.getOpenStyle().getTargetKey() != null) {
            embedded.put(parameter.getOpenStyle().getTargetKey().toLowerCase(), child);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Confirm c = new Confirm(message, options, listener);
        confirms.add(c);
        confirmHistory.add(c);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        metadataUpdates.add(Map.entry(key, metadata));
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    // ---------------------------------------------------------------- what the view recorded

    public String getFormId() {
        return formId;
    }

    /** "bill", "list", "treelist" or "form". */
    public String getKind() {
        return kind;
    }

    public String getEntity() {
        return entity;
    }

    /** False when a plugin cancelled the open (preOpenForm). */
    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return closed;
    }

    public OperationStatus getStatus() {
        return param.getStatus();
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    /** The texts of the notifications, in order. */
    public List<String> getNotificationTexts() {
        List<String> out = new ArrayList<>();
        notifications.forEach(n -> out.add(n.text));
        return out;
    }

    /** The visibility last set for a control key (any case), or null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key.toLowerCase());
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    /** The enabled state last set for a control key (any case), or null when never set. */
    public Boolean getEnabled(String key) {
        return enabled.get(key.toLowerCase());
    }

    public Map<String, Boolean> getEnabledStates() {
        return enabled;
    }

    /** updateControlMetadata calls, in order (key, metadata). */
    public List<Map.Entry<String, Map<String, Object>>> getMetadataUpdates() {
        return metadataUpdates;
    }

    /** The metadata sent for a control key (any case), merged in order; empty when none. */
    public Map<String, Object> getControlMetadata(String key) {
        Map<String, Object> merged = new LinkedHashMap<>();
        metadataUpdates.stream().filter(e -> e.getKey().equalsIgnoreCase(key)).forEach(e -> merged.putAll(e.getValue()));
        return merged;
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    /** Forms shown from this one, in order (each a live view). */
    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The last form shown with this form id, or null. */
    public FormView getShownForm(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (shownForms.get(i).getFormId().equals(formId)) {
                return shownForms.get(i);
            }
        }
        return null;
    }

    /** The form embedded last in a container key (any case), or null. */
    public FormView getEmbedded(String containerKey) {
        return embedded.get(containerKey.toLowerCase());
    }

    /** Stand-in helper for the host: records a form shown from this one. */
    public void addShown(FormView child) {
        shownForms.add(child);
    }

    public List<String> getUrls() {
        return urls;
    }

    /** Client actions and control method calls (getService(IClientViewProxy.class)). */
    public ClientViewProxy getClientProxy() {
        return client;
    }

    /** Values passed to returnDataToParent, in order. */
    public List<Object> getReturnedData() {
        return returnedData;
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    /** Every confirmation shown. */
    public List<Confirm> getConfirms() {
        return confirmHistory;
    }

    /** Items plugins added in loadCustomControlMetas. */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    /** Operations run, in order ("key", or "key (cancelled)"). */
    public List<String> getOperations() {
        return operations;
    }

    /** The common filter columns after filterContainerInit (with their default values). */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The common filter column of a field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }

    /** Controls created so far (key in lower case). */
    public Map<String, Control> getControls() {
        return controls;
    }

    /** The form's main list ("billlistap"). */
    public BillList getList() {
        return getControl("billlistap");
    }

    /** Stand-in helper for tests: the page cache as a map. */
    public Map<String, String> getPageCacheValues() {
        return pageCache.getAll();
    }

    @Override
    public String toString() {
        return "FormView(" + formId + ", " + kind + ", " + entity + ")";
    }
}
