package coldfusion.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A defined datasource, connected to over JDBC.
 */
public class CFDataSource {

    private final DataSourceDef def;

    CFDataSource(DataSourceDef def) {
        this.def = def;
    }

    /** A new connection to the datasource's database; the caller closes it. */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(def.url, def.username, def.password);
    }
}
