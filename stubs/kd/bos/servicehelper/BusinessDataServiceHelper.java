// Stand-in for the business platform's load service, over the SaveServiceHelper store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusinessDataServiceHelper {
    /** Copies of the stored bills of that type with those ids. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        Map<String, DynamicObject> stored = SaveServiceHelper.stored(type.getName());
        List<DynamicObject> bills = new ArrayList<>(ids.length);
        for (Object id : ids) {
            DynamicObject bill = stored.get(String.valueOf(id));
            if (bill != null) {
                bills.add(bill.copy());
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
