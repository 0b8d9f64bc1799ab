// Stand-in for the platform: hears a list's set-filter event.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
