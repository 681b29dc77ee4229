package coldfusion.runtime;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;

import coldfusion.util.RB;

/**
 * Base of the runtime's exceptions. An exception made without a message gets the text of its
 * class's simple name from the messages bundle of its package, with each {field} replaced by the
 * value of that public field.
 */
public class NeoException extends RuntimeException {
    public NeoException() {
    }

    public NeoException(String message) {
        super(message);
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        if (message != null)
            return message;
        try {
            message = RB.getString(getClass(), getClass().getSimpleName());
        } catch (MissingResourceException e) {
            return getClass().getSimpleName();
        }
        for (Field f : getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                message = message.replace("{" + f.getName() + "}", String.valueOf(f.get(this)));
            } catch (IllegalAccessException e) {
                // not readable: the placeholder stays
            }
        }
        return message;
    }

    /**
     * The exception behind reflective and runtime wrappers.
     */
    public static Throwable unwrap(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null)
            t = t.getCause();
        return t;
    }
}
