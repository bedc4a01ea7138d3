// Stand-in for the business platform's DynamicObjectType: the type of a bill or of an entry's rows.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return new DynamicProperty(name);
    }
}
