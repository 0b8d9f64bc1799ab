// Stand-in for the platform: a control's outer spacing (top, right, bottom, left).
package kd.bos.metadata.form;

public class Margin extends Sides {
}
