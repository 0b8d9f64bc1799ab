// Stand-in for the platform: the common base of control metadata (labels, panels, images); setters record properties.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {
    private String key;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setWidth(LocaleString width) {
        put("w", width);
    }

    public void setHeight(LocaleString height) {
        put("h", height);
    }

    public void setStyle(Style style) {
        put("s", style);
    }

    public void setRadius(String radius) {
        put("rd", radius);
    }

    public void setClickable(boolean clickable) {
        put("clk", clickable);
    }

    public void setBackColor(String color) {
        put("bc", color);
    }

    public void setCustomeStyles(String styles) {
        put("cs", styles);
    }

    protected void put(String name, Object value) {
        properties.put(name, value);
    }

    /** The control's metadata as the browser gets it: "key", "type" and the properties set. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        properties.forEach((k, v) -> map.put(k, v instanceof Style ? ((Style) v).toMap()
                : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v));
        return map;
    }

    @Override
    public String toString() {
        return createControl().toString();
    }
}
