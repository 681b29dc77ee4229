/*
 * Holds four commons-logging loggers, one per category name, fetched once when the class loads and
 * shared by every caller.
 */
package coldfusion.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The server's named logs.
 */
public class CFLogs {
    public static final Log SECURITY_LOG = LogFactory.getLog("coldfusion.security");
    public static final Log SERVER_LOG = LogFactory.getLog("coldfusion.server");
    public static final Log APPLICATION_LOG = LogFactory.getLog("coldfusion.application");
    public static final Log AUDIT_LOG = LogFactory.getLog("coldfusion.audit");

    /**
     * Private, so this holder of constants is never instantiated.
     */
    private CFLogs() {
    }
}
