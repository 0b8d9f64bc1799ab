// Stand-in for the platform: a form's registration from the metadata file (kind, entity, plugin classes).
package kd.bos.entity;

import java.util.Collections;
import java.util.List;

public class FormMeta {
    private final String formId;
    private final String kind;
    private final String entity;
    private final List<String> plugins;

    public FormMeta(String formId, String kind, String entity, List<String> plugins) {
        this.formId = formId;
        this.kind = kind;
        this.entity = entity;
        this.plugins = Collections.unmodifiableList(plugins);
    }

    public String formId() {
        return formId;
    }

    /** "bill", "list", "treelist" or "form". */
    public String kind() {
        return kind;
    }

    /** The entity the form shows, or null. */
    public String entity() {
        return entity;
    }

    /** Plugin class names in order. */
    public List<String> plugins() {
        return plugins;
    }

    @Override
    public String toString() {
        return formId + "(" + kind + ", " + entity + ", " + plugins + ")";
    }
}
