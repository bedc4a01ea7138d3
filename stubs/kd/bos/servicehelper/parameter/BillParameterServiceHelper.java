// Stand-in for the business platform's bill parameter store: a value for each form id and key.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BillParameterServiceHelper {
    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>(8);

    /** A null value removes the parameter. */
    public static void saveBillParameter(String formId, String key, Object value) {
        if (value == null) {
            PARAMS.remove(formId + "/" + key);
        } else {
            PARAMS.put(formId + "/" + key, value);
        }
    }

    public static Object getBillParameter(String formId, String key) {
        return PARAMS.get(formId + "/" + key);
    }
}
