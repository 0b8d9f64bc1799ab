// Stand-in for the platform: label metadata.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setName(LocaleString name) {
        put("text", name);
    }

    public void setAlignSelf(String value) {
        put("as", value);
    }

    public void setTextAlign(String value) {
        put("ta", value);
    }

    public void setForeColor(String color) {
        put("fc", color);
    }

    public void setFontSize(int size) {
        put("fs", size);
    }

    public void setFontWeight(String weight) {
        put("fw", weight);
    }
}
