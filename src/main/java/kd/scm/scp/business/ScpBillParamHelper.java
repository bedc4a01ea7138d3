/*
 * Reads a bill parameter as a boolean: null gives false, and otherwise its string form must equal
 * "true", ignoring case.
 */
package kd.scm.scp.business;

import kd.scm.common.util.ParamUtil;

/**
 * Typed reads of bill parameters.
 */
public final class ScpBillParamHelper {

    /**
     * 布尔型单据参数，未设置时为 false
     */
    public static boolean getBooleanBillParam(String formId, String key) {
        Object param = ParamUtil.getBillParam(formId, key);
        return param != null && Boolean.parseBoolean(String.valueOf(param));
    }
}
