// Stand-in for the platform: an entry grid control (hyperlink and row-selection listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public List<SelectRowsEventListener> getSelectRowsListeners() {
        return selectRowsListeners;
    }
}
