package coldfusion.sql;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A datasource's definition, as the datasource settings give it: where to connect, as whom, and
 * which SQL operations it allows.
 */
public class DataSourceDef {

    final String url;
    final String username;
    final String password;

    /** Lowercase operation categories the datasource allows, or null when it is not restricted. */
    private final Set<String> allowedOperations;

    /** {@code allowedOperations} is a comma list of categories; null means not restricted. */
    DataSourceDef(String url, String username, String password, String allowedOperations) {
        this.url = url;
        this.username = username;
        this.password = password;
        if (allowedOperations == null) {
            this.allowedOperations = null;
        } else {
            this.allowedOperations = new HashSet<>();
            for (String op : allowedOperations.split(",")) {
                this.allowedOperations.add(op.trim().toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Whether the datasource allows the SQL operation {@code category} (select, insert, update,
     * delete, create, drop, alter, grant, revoke, storedproc); all are allowed when the datasource
     * is not restricted.
     */
    public boolean isCategoryAllowed(String category) {
        return allowedOperations == null || allowedOperations.contains(category.toLowerCase(Locale.ROOT));
    }
}
