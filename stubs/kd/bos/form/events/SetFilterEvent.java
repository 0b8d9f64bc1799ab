// Stand-in for the platform: the filters a list is about to query with (plugins change the list).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;

    public SetFilterEvent(Object list, List<QFilter> qFilters) {
        super(list);
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
