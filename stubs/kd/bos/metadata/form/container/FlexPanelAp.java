// Stand-in for the platform: flex panel metadata holding child controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    /** The live list of children. */
    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        put("fd", direction);
    }

    /** As ControlAp's, plus "items": the children's createControl maps. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        map.put("items", children);
        return map;
    }
}
