package coldfusion.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's cache of form data kept between requests, each entry for a time.
 */
public class FormCache {
    private static final FormCache instance = new FormCache();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

    public static FormCache getFormCacheInstance() {
        return instance;
    }

    /**
     * Keeps {@code data} for {@code timeout} milliseconds (0 or less: until the server stops)
     * and returns its id. Entries whose time is up are dropped.
     */
    public String put(Object data, Long timeout) {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> (Long) e[1] < now);
        String id = UUID.randomUUID().toString();
        entries.put(id, new Object[] { data, timeout == null || timeout <= 0 ? Long.MAX_VALUE : now + timeout });
        return id;
    }
}
