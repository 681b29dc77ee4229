package coldfusion.xml.rpc;

import coldfusion.runtime.NeoException;

/**
 * A call to a component method failed; the cause is the method's own error.
 */
public class CFCInvocationException extends NeoException {
    public CFCInvocationException(Throwable cause) {
        super(cause);
    }
}
