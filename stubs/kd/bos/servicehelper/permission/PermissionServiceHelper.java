// Stand-in for the host platform (kd.bos): permission is not rebuilt, every org in the store is permitted.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.ORM;

public class PermissionServiceHelper {
    public static List<Long> getPermOrgs(long userId, String appId, String entity) {
        return ORM.query("bos_org", "id", new kd.bos.orm.query.QFilter[0]).stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
