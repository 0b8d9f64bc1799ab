// Stand-in for the platform: a container control (records the controls added and deleted).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Map<String, Object>> addedControls = new ArrayList<>();
    private final List<String> deletedKeys = new ArrayList<>();

    public void addControls(List<Map<String, Object>> items) {
        addedControls.addAll(items);
    }

    public void deleteControls(String... keys) {
        deletedKeys.addAll(Arrays.asList(keys));
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    public List<String> getDeletedKeys() {
        return deletedKeys;
    }
}
