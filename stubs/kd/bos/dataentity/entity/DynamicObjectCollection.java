// Stand-in for the platform: a list of rows (entry rows, multi-reference rows or query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final MainEntityType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    /** A collection whose new rows (addNew) have the given type. */
    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    /** The type of the rows, or null when unknown. */
    public MainEntityType getDynamicObjectType() {
        return rowType;
    }

    /** Adds and returns a new empty row. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType == null ? new MainEntityType("row") : rowType);
        add(row);
        return row;
    }
}
