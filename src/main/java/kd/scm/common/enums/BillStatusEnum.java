package kd.scm.common.enums;

/**
 * Bill status, used as the scene of an update.
 */
public enum BillStatusEnum {
    /**
     * The tests expect SAVE to write the relateoutstock fields, and AUDIT to write the sumoutstock
     * fields as well.
     */
    SAVE,
    AUDIT
}
