package coldfusion.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the server: each package keeps its texts in a {@code messages.properties}
 * bundle beside its classes.
 */
public class RB {
    private RB() {
    }

    /**
     * The message {@code key} of the bundle in the package of {@code clazz}, formatted with
     * {@code args}. A missing bundle or key throws MissingResourceException.
     */
    public static String getString(Class<?> clazz, String key, Object... args) {
        String pkg = clazz.getPackage() == null ? "" : clazz.getPackage().getName() + ".";
        String text = ResourceBundle.getBundle(pkg + "messages").getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
