package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of the runtime's exceptions.
 */
public class NeoException extends RuntimeException
{
    public NeoException()
    {
    }

    public NeoException(String message)
    {
        super(message);
    }

    public NeoException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The exception behind reflective and runtime wrappers.
     */
    public static Throwable unwrap(Throwable t)
    {
        while (t instanceof InvocationTargetException && t.getCause() != null)
            t = t.getCause();
        return t;
    }
}
