// Stand-in for the platform: binds serialization to a domain model type.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType type;

    public DomainModelBinder(DomainModelType type) {
        this.type = type;
    }

    public DomainModelType getDomainModelType() {
        return type;
    }
}
