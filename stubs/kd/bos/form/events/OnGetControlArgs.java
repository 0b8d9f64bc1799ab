// Stand-in for the platform: a control asked for by a key the form does not know (a plugin may supply it).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {
    private final String key;
    private Control control;

    public OnGetControlArgs(Object view, String key) {
        super(view);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
