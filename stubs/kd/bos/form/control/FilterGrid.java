// Stand-in for the platform: a filter grid control (entity, columns and the condition the user entered).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private final FilterGridState state = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGrid() {
        state.setFilterCondition(new FilterCondition());
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** Sets the condition shown (as the user would enter it). */
    public void SetValue(FilterCondition filterCondition) {
        state.setFilterCondition(filterCondition);
    }
}
