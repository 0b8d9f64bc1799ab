// Stand-in for the platform: hears hyperlink clicks in an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
