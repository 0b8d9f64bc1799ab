// Stand-in for the platform: hears entry row selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
