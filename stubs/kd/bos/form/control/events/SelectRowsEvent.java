// Stand-in for the platform: entry rows newly selected (their indexes).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private final List<Integer> newRows;

    public SelectRowsEvent(Object grid, List<Integer> newRows) {
        super(grid);
        this.newRows = newRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
