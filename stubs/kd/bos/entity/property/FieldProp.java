// Stand-in for the platform: a field or entry property, known by its name.
package kd.bos.entity.property;

public class FieldProp {
    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
