// Stand-in for the platform: a control's inner spacing (top, right, bottom, left).
package kd.bos.metadata.form;

public class Padding extends Sides {
}
