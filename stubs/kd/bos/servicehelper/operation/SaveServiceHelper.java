// Stand-in for the host platform (kd.bos): saves to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            ORM.create().save(obj);
        }
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
