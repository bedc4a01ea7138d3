// Stand-in for the business platform's save service: an in-memory store of bills by type and id.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> BILLS = new HashMap<>(16);

    /** Stores copies, so a change lasts only when it is saved. */
    public static synchronized void save(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            stored(bill.getDynamicObjectType().getName()).put(bill.getString("id"), bill.copy());
        }
    }

    /** The stored bills of an entity by id; the load and query stand-ins read them. */
    public static synchronized Map<String, DynamicObject> stored(String entity) {
        return BILLS.computeIfAbsent(entity, key -> new LinkedHashMap<>(16));
    }
}
