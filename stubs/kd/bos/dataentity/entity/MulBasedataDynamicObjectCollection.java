// Stand-in for the host platform (kd.bos): the value of a multiple base-data field.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
        super(null);
    }
}
