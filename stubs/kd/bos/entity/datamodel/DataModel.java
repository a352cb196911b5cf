// Stand-in for the host platform (kd.bos): a form's data; base-data fields take ids and hold the records.
package kd.bos.entity.datamodel;

import java.util.Collection;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.ORM;

public class DataModel {
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        this.dataEntity = dataEntity;
        this.listener = listener;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getValue(String key) {
        Object value = dataEntity.get(key);
        boolean single = EntityMetadataCache.ref(dataEntity.getEntity(), key) != null && !(value instanceof DynamicObjectCollection);
        return single ? dataEntity.getDynamicObject(key) : value;
    }

    public void setValue(String key, Object value) {
        String ref = EntityMetadataCache.ref(dataEntity.getEntity(), key);
        if (ref != null && value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection records = new MulBasedataDynamicObjectCollection();
            for (Object id : (Collection<?>) value) {
                records.add(ORM.load(ref, id));
            }
            value = records;
        } else if (ref != null && value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
            value = ORM.load(ref, value);
        }
        dataEntity.set(key, value);
        listener.accept(new PropertyChangedArgs(new DataEntityProperty(key), new ChangeData(value)));
    }
}
