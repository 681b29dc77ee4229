package coldfusion.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class AllowedSqlPolicyTest {

    static DataSourceDef def(String name) throws Exception {
        return DataSourceFactory.getInstance().getDataSourceDef(name);
    }

    /** "operation@dialect" of the first denial, or null. */
    static String denied(String sql, DataSourceDef def) {
        AllowedSqlPolicy.Denial d = AllowedSqlPolicy.findDeniedOperation(sql, def);
        return d == null ? null : d.operation() + "@" + d.dialect();
    }

    @Test
    void selectOnlyDatasourceNamesTheFirstDeniedOperation() throws Exception {
        DataSourceDef readonly = def("readonly");
        assertNull(denied("select * from t where a = 'x'", readonly));
        assertEquals("drop@ansi", denied("select 1; drop table t", readonly));
        assertEquals("[unclassified statement]@ansi", denied("select 1; 42", readonly));
        assertEquals("/*!@mysql", denied("select 1 /*!50000 ; drop table t */", readonly));
        assertEquals("set@ansi", denied("set @a = 1", readonly));
        // the operation of a WITH statement is its main verb
        assertEquals("delete@ansi", denied("with a as (select 1) delete from t", readonly));
        assertNull(denied("with delete as (select 1) select * from delete", readonly));
        // a CTE column list does not turn the CTE's name into the main verb
        assertEquals("delete@ansi", denied("with select (n) as (select 1) delete from t", readonly));
        // an unrestricted datasource allows every operation
        assertNull(denied("select 1; drop table t; grant all on t to u; call p()", def("test")));
    }

    @Test
    void statementsHiddenFromASimpleSplitAreFound() throws Exception {
        DataSourceDef readonly = def("readonly");
        assertEquals("delete@ansi", denied("select ';' from t; delete from t", readonly));
        assertEquals("update@mysql", denied("select 1 /* ; */; update t set a = 1", readonly));
        assertEquals("delete@postgresql", denied("select $$;$$; delete from t", readonly));
        // outside the Oracle profile the q-quote's closing quote opens a literal that hides the delete
        assertEquals("delete@oracle", denied("select q'!;'!' from dual; delete from t", readonly));
        assertEquals("delete@sqlserver", denied("select [a;b] from t; delete from t", readonly));
    }

    @Test
    void onlyOptedInKeywordsOutsideTheFixedListPass() throws Exception {
        DataSourceDef readonly = def("readonly");
        assertTrue(AllowedSqlPolicy.isOperationAllowed(readonly, "SET", Set.of("set")));
        assertFalse(AllowedSqlPolicy.isOperationAllowed(readonly, "set", Set.of()));
        // a keyword on the fixed list is decided by its category alone
        assertFalse(AllowedSqlPolicy.isOperationAllowed(readonly, "drop", Set.of("drop")));
        assertEquals(Set.of("if", "begin"), AllowedSqlPolicy.parseAdditionalKeywords(" IF , begin,,"));
    }
}
