// Stand-in for the platform: a list control (its entity, listeners, columns, rows with their shown values, selection).
package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    private final List<Consumer<ListRowSortEvent>> listRowSortListeners = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Map<String, Object>> shownValues = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;
    private int loadCount;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListModel getListModel() {
        return new ListModel(this);
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public List<CreateListColumnsListener> getCreateListColumnsListeners() {
        return createListColumnsListeners;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    public List<CreateListDataProviderListener> getCreateListDataProviderListeners() {
        return createListDataProviderListeners;
    }

    public void addListRowSortListeners(Consumer<ListRowSortEvent> listener) {
        listRowSortListeners.add(listener);
    }

    /** Loads the rows again (the platform raises setFilter and packageData once more). */
    public void refreshData() {
        ((FormView) getView()).loadList(this);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    /** Stand-in helper for the host: the user's selection (the last one becomes the current row). */
    public void setSelection(ListSelectedRowCollection selected) {
        this.selectedRows = selected;
        this.currentSelectedRow = selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    /** Stand-in helper for the host: the focused row. */
    public void setCurrentSelectedRow(ListSelectedRow row) {
        this.currentSelectedRow = row;
    }

    // ---- what the list shows (filled by the host) ----

    public List<IListColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<IListColumn> columns) {
        this.columns = columns;
    }

    /** The filters of the last load. */
    public List<QFilter> getLastFilters() {
        return lastFilters;
    }

    public void setLastFilters(List<QFilter> lastFilters) {
        this.lastFilters = lastFilters;
    }

    /** The row objects of the last load (as packageData left them). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Per row: column key -> shown value (the format value a plugin set, else the row's value). */
    public List<Map<String, Object>> getShownValues() {
        return shownValues;
    }

    /** The shown value of a column in the row with this primary key, or null. */
    public Object getShownValue(Object pk, String columnKey) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                return shownValues.get(i).get(columnKey);
            }
        }
        return null;
    }

    /** The primary keys of the listed rows, in order. */
    public List<Object> getRowIds() {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** How many times the rows were loaded. */
    public int getLoadCount() {
        return loadCount;
    }

    public void setLoaded(List<DynamicObject> newRows, List<Map<String, Object>> newValues) {
        rows.clear();
        rows.addAll(newRows);
        shownValues.clear();
        newValues.forEach(v -> shownValues.add(new LinkedHashMap<>(v)));
        loadCount++;
    }
}
