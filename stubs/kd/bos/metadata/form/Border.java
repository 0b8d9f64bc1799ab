// Stand-in for the platform: a control's border lines (top, right, bottom, left).
package kd.bos.metadata.form;

public class Border extends Sides {
}
