// Stand-in for the host platform (kd.bos): a field that changed, with its change set.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.DataEntityProperty;

public class PropertyChangedArgs {
    private final DataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(DataEntityProperty property, ChangeData... changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public DataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
