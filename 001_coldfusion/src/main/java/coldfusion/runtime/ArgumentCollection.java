package coldfusion.runtime;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The argument collection of a remote component call. Its keys may not name a built-in scope
 * (such as session.x) unless the coldfusion.argumentcollection.allowscopes property is set.
 */
public class ArgumentCollection {
    /** The built-in scope names, upper case, that an argument collection key may not start with. */
    public static final List<String> disabledScopesForArgumentCollection = Collections.unmodifiableList(Arrays.asList(
            "APPLICATION", "ARGUMENTS", "ATTRIBUTES", "CALLER", "CGI", "CLIENT", "COOKIE", "FORM", "LOCAL",
            "REQUEST", "SERVER", "SESSION", "THIS", "THISTAG", "THREAD", "URL", "VARIABLES"));

    private ArgumentCollection() {
    }

    /**
     * Whether {@code scopeName}, given in upper case, names a scope that an argument collection
     * may not address.
     */
    public static boolean isScopeDisabledForArgumentCollection(String scopeName) {
        return disabledScopesForArgumentCollection.contains(scopeName);
    }
}
