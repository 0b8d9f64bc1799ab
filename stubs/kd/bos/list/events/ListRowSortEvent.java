// Stand-in for the platform: a list sorted by the user.
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowSortEvent extends EventObject {
    public ListRowSortEvent(Object list) {
        super(list);
    }
}
