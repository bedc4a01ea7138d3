// Stand-in for the business platform's DynamicProperty: one field of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public void setValue(DynamicObject row, Object value) {
        row.set(name, value);
    }
}
