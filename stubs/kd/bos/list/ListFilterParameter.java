// Stand-in for the platform: the fixed filters a shown list starts with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** Adds a filter the list always applies. */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
