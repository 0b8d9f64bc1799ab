// Stand-in for the platform: arguments of the filter container init event.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.event = new FilterContainerInitEvent(commonFilterColumns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** Adds a common filter column to the container. */
    public void addFilterColumn(FilterColumn column) {
        event.getCommonFilterColumns().add(column);
    }
}
