// Stand-in for the platform: the context a list column is created in (the list's field keys).
package kd.bos.list;

import java.util.List;

public class ListColumnContext {
    private final List<String> fieldKeys;
    private final boolean flag;

    public ListColumnContext(List<String> fieldKeys, boolean flag) {
        this.fieldKeys = fieldKeys;
        this.flag = flag;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public boolean isFlag() {
        return flag;
    }
}
