package coldfusion.runtime;

/**
 * An error in the application's use of the runtime.
 */
public class ApplicationException extends NeoException {
    public ApplicationException() {
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
