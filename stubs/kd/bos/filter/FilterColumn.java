// Stand-in for the platform: a common filter column of a list's filter container (records its defaults).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private Object defaultValue;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValues(Object... values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<?> values) {
        this.defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    @Override
    public String toString() {
        return fieldName + "{default=" + defaultValue + ", defaults=" + defaultValues + "}";
    }
}
