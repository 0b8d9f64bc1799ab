// Stand-in for the platform: the filters a list queries with.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The live, changeable list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Replaces the filters with this one. */
    public void setFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }
}
