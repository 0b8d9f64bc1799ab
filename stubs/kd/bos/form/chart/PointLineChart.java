// Stand-in for the platform: a point-and-line chart control.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
}
