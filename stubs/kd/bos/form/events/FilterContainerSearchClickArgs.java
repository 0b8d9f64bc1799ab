// Stand-in for the platform: arguments of a filter container search ({"FieldName": [...], "Value": [...]}).
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> currentCommonFilter;

    public FilterContainerSearchClickArgs(Map<String, Object> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, Object> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}
