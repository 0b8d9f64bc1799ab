// Stand-in for the platform: marker for list row click listeners.
package kd.bos.list.events;

public interface ListRowClickListener {
}
