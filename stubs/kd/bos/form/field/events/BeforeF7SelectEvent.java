// Stand-in for the platform: a base-data field about to show its choices (listeners add filters).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final FieldProp property;
    private final int row;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object field, FieldProp property, int row) {
        super(field);
        this.property = property;
        this.row = row;
    }

    public FieldProp getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
