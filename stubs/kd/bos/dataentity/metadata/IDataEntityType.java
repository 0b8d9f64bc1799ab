// Stand-in for the platform: the data entity type interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
