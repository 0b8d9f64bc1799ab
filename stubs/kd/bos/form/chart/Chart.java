// Stand-in for the platform: a chart control; it records its axes, series and settings.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart extends Control {
    private final List<Object> parts = new ArrayList<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private int refreshCount;

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        parts.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        parts.add(axis);
        return axis;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries series = new LineSeries(name);
        parts.add(series);
        return series;
    }

    public void clearData() {
        parts.clear();
    }

    public void setMargin(Position position, String value) {
        settings.put("margin." + position, value);
    }

    public void setName(LocaleString name) {
        settings.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        settings.put("titleAlign", x + "," + y);
    }

    public void setShowTooltip(boolean show) {
        settings.put("showTooltip", show);
    }

    /**
     * In this stub, refresh only counts calls, while the platform's Chart.refresh sends the axes
     * and series that were set to the client.
     */
    public void refresh() {
        refreshCount++;
    }

    @Override
    public String toString() {
        return "Chart(" + getKey() + ", " + parts + ", " + settings + ", refreshed " + refreshCount + ")";
    }
}
