/*
 * Knows only the save and audit operations with fixed checks and ignores the option, whereas the
 * platform's executeOperate runs the operation configured on the entity, with its validators and
 * plug-ins.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Kingdee Cosmic platform: the "save" operation (number and name filled, number unique in the
 * entity) and the "audit" operation (status "C" on stored objects). Nothing is stored when a check fails.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
            OperateOption option) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject object : objects) {
            String number = object.getString("number");
            if ("save".equals(operationKey)) {
                if (StringUtils.isBlank(number) || StringUtils.isBlank(object.getString("name"))) {
                    errors.add("编码和名称不能为空。");
                } else if (ORM.create().query(entityName, "id", new QFilter("number", "=", number).toArray()).stream()
                        .anyMatch(other -> QFilter.compare(other.getPkValue(), object.getPkValue()) != 0)) {
                    errors.add(String.format("编码 %s 已存在。", number));
                }
            } else if ("audit".equals(operationKey)) {
                if (ORM.create().query(entityName, "id", new QFilter("id", "=", object.getPkValue()).toArray()).isEmpty()) {
                    errors.add(String.format("%s 尚未保存，不能审核。", number));
                }
            } else {
                errors.add("不支持的操作：" + operationKey);
            }
        }
        if (errors.isEmpty()) {
            for (DynamicObject object : objects) {
                if ("audit".equals(operationKey)) {
                    object.set("status", "C");
                }
                ORM.save(object);
            }
        }
        return new OperationResult(errors);
    }
}
