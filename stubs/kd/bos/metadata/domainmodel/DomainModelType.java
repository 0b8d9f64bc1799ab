// Stand-in for the platform: a form domain model type, known by name.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean reload) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
