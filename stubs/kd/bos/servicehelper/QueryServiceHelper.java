// Stand-in for the business platform's query service: filters the flattened rows of stored bills.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class QueryServiceHelper {
    /** Fields are "path" or "path alias". */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        // Scans the bills kept by the save stub rather than querying the database, so only bills
        // saved earlier in the process appear.
        for (DynamicObject bill : SaveServiceHelper.stored(entity).values()) {
            for (Map<String, Object> row : bill.flatten("", new HashMap<>(0))) {
                if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                    DynamicObject selected = result.addNew();
                    for (String field : fields.split(",")) {
                        String[] pathAlias = field.trim().split("\\s+");
                        selected.set(pathAlias[pathAlias.length - 1], row.get(pathAlias[0]));
                    }
                }
            }
        }
        return result;
    }

    /** Rows come in store order: no caller depends on orderBy. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
                                       String orderBy) {
        // The algoKey argument is ignored, as is orderBy.
        return new DataSet(query(entity, fields, filters));
    }
}
