package coldfusion.util;

/**
 * Carries a checked exception or error through code that may only throw
 * unchecked exceptions; the original is the cause.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(Throwable cause) {
        super(cause);
    }
}
