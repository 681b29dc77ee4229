package coldfusion.sql;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The server's datasources, defined in the settings file {@value #SETTINGS_FILE} of the server's
 * lib directory: {@code <name>.url}, {@code <name>.username}, {@code <name>.password} and, for a
 * restricted datasource, {@code <name>.allowedOperations} (a comma list of the SQL operations it
 * allows).
 */
public class DataSourceFactory {

    static final String SETTINGS_FILE = "datasources.properties";

    private static final DataSourceFactory INSTANCE = new DataSourceFactory();

    private DataSourceFactory() {
    }

    public static DataSourceFactory getInstance() {
        return INSTANCE;
    }

    /** The datasource {@code name}; a name the settings do not define is an SQLException. */
    public CFDataSource getDataSource(String name) throws SQLException {
        return new CFDataSource(getDataSourceDef(name));
    }

    /** The definition of the datasource {@code name}, read from the settings file. */
    DataSourceDef getDataSourceDef(String name) throws SQLException {
        File file = new File(ServiceFactory.getRuntimeService().getLibDir(), SETTINGS_FILE);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            throw new SQLException("Cannot read the datasource settings " + file + ": " + e.getMessage(), e);
        }
        String url = settings.getProperty(name + ".url");
        if (url == null) {
            throw new SQLException("Datasource " + name + " is not defined in " + file);
        }
        return new DataSourceDef(url, settings.getProperty(name + ".username"),
            settings.getProperty(name + ".password"), settings.getProperty(name + ".allowedOperations"));
    }
}
