// Stand-in for the platform: a list column.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();
}
