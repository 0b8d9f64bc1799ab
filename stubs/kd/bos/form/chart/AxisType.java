// Stand-in for the platform: an axis type.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
