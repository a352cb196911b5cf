// Stand-in for the host platform (kd.bos): bill operations on billstatus (save; submit A->B; audit B->C; unaudit C->A).
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = Map.of("submit", "AB", "audit", "BC", "unaudit", "CA");

    /**
     * The option argument is ignored and only the billstatus step in STATUS is checked and
     * applied, unlike the platform, which runs the entity's configured validators and operation
     * plug-ins.
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        String rule = STATUS.get(operationKey);
        for (Object pk : pks) {
            DynamicObject bill = ORM.load(entity, pk);
            String status = bill.getString("billstatus");
            if (rule != null && !rule.substring(0, 1).equals(status)) {
                result.addError(pk, String.format("Bill %s in status %s cannot be processed by %s.", bill.getString("billno"), status, operationKey));
                continue;
            }
            if (rule != null) {
                bill.set("billstatus", rule.substring(1));
            }
            ORM.create().save(bill);
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
