// Stand-in for the host platform (kd.bos): entry rows of one entry of an entity.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;

    public DynamicObjectCollection(String entity) {
        this.entity = entity;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity);
        add(row);
        return row;
    }
}
