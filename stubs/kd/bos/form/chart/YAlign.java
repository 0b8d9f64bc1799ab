// Stand-in for the platform: a vertical alignment.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
