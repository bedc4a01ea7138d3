/*
 * Writes an exception that a caller catches and does not rethrow to the class's java.util.logging
 * logger, at SEVERE level with its stack trace.
 */
package kd.scm.common.store;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records exceptions that a caller swallows.
 */
public final class SRMStoreExceptionTraceHelper {
    private static final Logger LOG = Logger.getLogger(SRMStoreExceptionTraceHelper.class.getName());

    /**
     * 记录异常及其堆栈，不抛出
     */
    public static void saveExceptionData(Exception exception) {
        LOG.log(Level.SEVERE, String.valueOf(exception), exception);
    }
}
