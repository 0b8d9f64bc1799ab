// Stand-in for the platform: the data model of a form over one data entity; setValue raises propertyChanged, new entry rows raise afterAddRow.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String currentEntry;

    public FormDataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        return row == null ? data.get(key) : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Object old = data.get(key);
        data.set(key, value);
        changed(key, 0, data, old, data.get(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = rowOf(key, rowIndex);
        if (row == null) {
            setValue(key, value);
            return;
        }
        Object old = row.get(key);
        row.set(key, value);
        changed(key, rowIndex, row, old, row.get(key));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        // Reading the current row here also makes that entry the current one, which rowOf then
        // prefers for fields it cannot place. In the platform, this getter has no such effect.
        currentEntry = entryKey;
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentEntry = entryKey;
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        view.fireAfterAddRow(entryKey, index, row);
        return index;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
        currentRows.put(entryKey, 0);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return data.getDataEntityType();
    }

    /** Stand-in helper: replaces the data entity (a reload). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /**
     * The entry row a field lives in: an entry whose row already holds the field, else the entry that declares it
     * (the entry last worked on when several do), else the entry last worked on, else the only entry.
     */
    private DynamicObject rowOf(String key, int rowIndex) {
        // The entry a field belongs to is guessed from the data and the last entry used. The
        // platform takes a field's entry from its metadata, so here a getValue or setValue with a
        // row index can land in a different entry depending on the calls made before it.
        String entry = null;
        String only = null;
        int entries = 0;
        MainEntityType type = data.getDataEntityType();
        for (String k : data.keys()) {
            if (!(data.get(k) instanceof DynamicObjectCollection) || type.getMulRefTarget(k) != null) {
                continue;
            }
            entries++;
            only = k;
            List<DynamicObject> rows = data.getDynamicObjectCollection(k);
            if (rowIndex >= 0 && rowIndex < rows.size() && rows.get(rowIndex).keys().contains(key)) {
                entry = k;
                break;
            }
        }
        if (entry == null) {
            for (Map.Entry<String, MainEntityType> e : type.getEntries().entrySet()) {
                MainEntityType rowType = e.getValue();
                if ((rowType.getRefTarget(key) != null || rowType.getMulRefTarget(key) != null)
                        && (entry == null || e.getKey().equals(currentEntry))) {
                    entry = e.getKey();
                }
            }
        }
        if (entry == null) {
            entry = currentEntry != null ? currentEntry : (entries == 1 ? only : null);
        }
        if (entry == null) {
            return null;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private void changed(String key, int rowIndex, DynamicObject owner, Object old, Object now) {
        if (!(now instanceof DynamicObjectCollection) && Objects.equals(idOf(old), idOf(now))) {
            return;
        }
        view.firePropertyChanged(key, rowIndex, owner, old, now);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject && ((DynamicObject) v).getPkValue() != null ? ((DynamicObject) v).getPkValue() : v;
    }
}
