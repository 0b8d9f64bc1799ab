// Stand-in for the platform: a multi-select base-data field control.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
