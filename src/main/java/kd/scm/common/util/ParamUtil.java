/*
 * Passes bill parameter reads, by form id and key, straight to BillParameterServiceHelper.
 */
package kd.scm.common.util;

import kd.bos.servicehelper.parameter.BillParameterServiceHelper;

/**
 * Reads bill parameters.
 */
public final class ParamUtil {

    /**
     * 单据参数，未设置时返回 null
     */
    public static Object getBillParam(String formId, String key) {
        return BillParameterServiceHelper.getBillParameter(formId, key);
    }
}
