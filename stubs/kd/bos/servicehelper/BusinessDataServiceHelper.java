// Stand-in for the host platform (kd.bos): whole objects loaded from the in-memory store as copies.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * The fields argument is ignored and every property is loaded, while the platform's helper
     * loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(ORM.query(entity, "id", filters).stream().map(DynamicObject::getPkValue).distinct().toArray(),
                new MainEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        return Arrays.stream(pks).map(pk -> ORM.load(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return ORM.load(entity, pk);
    }
}
