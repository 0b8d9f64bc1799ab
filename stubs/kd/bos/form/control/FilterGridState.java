// Stand-in for the platform: the state of a filter grid (its condition).
package kd.bos.form.control;

import kd.bos.entity.filter.FilterCondition;

public class FilterGridState {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
