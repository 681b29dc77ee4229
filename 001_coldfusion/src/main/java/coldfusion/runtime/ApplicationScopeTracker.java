package coldfusion.runtime;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The running applications' scopes by name; names are matched without regard to case.
 */
public class ApplicationScopeTracker {
    private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<String, ApplicationScope>();

    private ApplicationScopeTracker() {
    }

    /**
     * The scope of the application named {@code name}, or null when it is not running.
     */
    public static ApplicationScope getApplicationScope(String name) {
        return name == null ? null : scopes.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Records a started application's scope, replacing one of the same name.
     */
    public static void putApplicationScope(ApplicationScope scope) {
        scopes.put(scope.getName().toLowerCase(Locale.ROOT), scope);
    }
}
