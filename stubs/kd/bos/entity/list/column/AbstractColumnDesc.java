// Stand-in for the platform: the description of a list column whose cells are packaged (formatted) row by row.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")";
    }
}
