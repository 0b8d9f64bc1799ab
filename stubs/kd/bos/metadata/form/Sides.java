// Stand-in for the platform: the four sides of a border, margin or padding (top, right, bottom, left).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Sides {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setTop(String value) {
        sides.put("t", value);
    }

    public void setRight(String value) {
        sides.put("r", value);
    }

    public void setBottom(String value) {
        sides.put("b", value);
    }

    public void setLeft(String value) {
        sides.put("l", value);
    }

    /** The sides that were set, keyed t, r, b, l. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(sides);
    }
}
