// Stand-in for the platform: the description of a list column whose text the plugin supplies.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
