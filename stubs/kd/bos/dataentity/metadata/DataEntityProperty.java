// Stand-in for the host platform (kd.bos): a field of an entity.
package kd.bos.dataentity.metadata;

public class DataEntityProperty {
    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
