package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/** Needs the MariaDB at 127.0.0.1:3306 (root, no password, database test). */
class DataSourceFactoryTest {

    @Test
    void settingsDatasourceOpensAConnection() throws Exception {
        // the way the cache helper reaches it
        Object factory = DataSourceFactory.getInstance();
        CFDataSource ds = (CFDataSource) factory.getClass().getDeclaredMethod("getDataSource", String.class)
            .invoke(factory, "test");
        try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("select database()")) {
            assertTrue(rs.next());
            assertEquals("test", rs.getString(1));
        }
        assertThrows(SQLException.class, () -> DataSourceFactory.getInstance().getDataSource("nosuch"));
    }
}
