// Stand-in for the platform: marker for entry row click listeners.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
