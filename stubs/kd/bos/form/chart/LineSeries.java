// Stand-in for the platform: a line series of a chart; setters record state.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class LineSeries {
    private final String name;
    private Number[] data;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public LineSeries(String name) {
        this.name = name;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public void setSmooth(boolean smooth) {
        props.put("smooth", smooth);
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setLineColor(String color) {
        props.put("lineColor", color);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    @Override
    public String toString() {
        return "LineSeries(" + name + ", " + Arrays.toString(data) + ", " + props + ")";
    }
}
