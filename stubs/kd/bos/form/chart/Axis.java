// Stand-in for the platform: a chart axis; setters record state.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    @Override
    public String toString() {
        return "Axis(" + name + ", " + type + ", " + categorys + ", " + props + ")";
    }
}
