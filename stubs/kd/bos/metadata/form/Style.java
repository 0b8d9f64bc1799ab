// Stand-in for the platform: a control's style (margin, padding, border).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public Border getBorder() {
        return border;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    /** The parts that were set: "m", "p", "b". */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (margin != null) {
            map.put("m", margin.toMap());
        }
        if (padding != null) {
            map.put("p", padding.toMap());
        }
        if (border != null) {
            map.put("b", border.toMap());
        }
        return map;
    }
}
