/*
 * Exercises CacheTagHelper against a live cache that is set up again for each test. Every test
 * runs as the application "shop", with its cache reset and a temporary root directory whose lib
 * folder holds a copy of the project's datasource settings plus one unreachable source. The tests
 * cover the object cache (ids, hit counts, expiry, per-application scoping and eviction), key
 * naming, query removal, the CacheTag page cache, Base64 serialization and what it refuses to
 * decode, settings files, JCS cluster tables on the "test" datasource and a memcached probe. The
 * cache, the current FusionContext and the coldfusion.rootdir property are shared process state,
 * so setup and teardown must run around each test.
 */
package coldfusion.tagext.io.cache;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Struct;
import coldfusion.sql.CacheDetails;
import coldfusion.sql.DataSourceFactory;
import coldfusion.tagext.html.TagPage;

public class CacheTagHelperTest
{
    /**
     * Fresh for each test and installed as coldfusion.rootdir, so settings files written by the
     * code under test land here and are discarded afterwards.
     */
    @TempDir
    Path root;
    /**
     * Value of coldfusion.rootdir before the test, or null when it was unset, so clear() can
     * either restore it or remove it.
     */
    private String oldRoot;

    @BeforeEach
    void application() throws IOException
    {
        // The helper takes the application name from the current context, which is why keys below
        // such as "shopOBJECT" carry "shop".
        FusionContext fc = new FusionContext();
        fc.setApplicationName("shop");
        FusionContext.setCurrent(fc);
        // Called before each test so that the id lists and counters asserted below come only from
        // that test's own calls.
        GenericCacheFactory.resetCache(0);
        oldRoot = System.getProperty("coldfusion.rootdir");
        Files.createDirectories(root.resolve("lib"));
        // Only the copy is appended to. The extra "down" source points at port 1 on the loopback
        // address so that connecting to it fails, which jcsClusterTables relies on.
        Files.copy(Paths.get("src/main/webapp/WEB-INF/cfusion/lib/datasources.properties"), root.resolve("lib/datasources.properties"));
        Files.writeString(root.resolve("lib/datasources.properties"), "down.url=jdbc:mariadb://127.0.0.1:1/test\n", java.nio.file.StandardOpenOption.APPEND);
        // Set only after the lib files exist, so code reading the root sees the finished
        // datasource list.
        System.setProperty("coldfusion.rootdir", root.toString());
    }

    @AfterEach
    void clear()
    {
        // Leaving the context set would carry "shop" and any cacheConfig assigned in a test into
        // later code.
        FusionContext.setCurrent(null);
        if (oldRoot == null)
            System.clearProperty("coldfusion.rootdir");
        else
            System.setProperty("coldfusion.rootdir", oldRoot);
    }

    @Test
    void objectCache()
    {
        // Integer and boolean ids are stored under their string forms, as the lookups of "7" and
        // "true" and the id set below show.
        CacheTagHelper.addToObjectCache("cart", "3 items", null, "", "", false);
        CacheTagHelper.addToObjectCache(7, "seven", null, "", "", false);
        CacheTagHelper.addToObjectCache(true, "yes", null, "", "", false);
        // Leading and trailing spaces in an id are ignored on lookup.
        assertEquals("3 items", CacheTagHelper.getFromCache(" cart ", "OBJECT", "CACHEGET function", null, false));
        assertEquals("seven", CacheTagHelper.getFromCache("7", "OBJECT", "CACHEGET function", null, false));
        assertEquals("yes", CacheTagHelper.getFromCache("true", "OBJECT", "CACHEGET function", null, false));
        assertNull(CacheTagHelper.getFromCache("none", "OBJECT", "CACHEGET function", null, false));
        // The entry's HITCOUNT is 1 from the single hit on "cart". The cache-wide counters add up
        // three hits (cart, 7, true) and one miss (none).
        Map meta = CacheTagHelper.getCacheMetadata("cart", null);
        assertEquals(1L, meta.get("HITCOUNT"));
        assertEquals(3L, meta.get("CACHE_HITCOUNT"));
        assertEquals(1L, meta.get("CACHE_MISSCOUNT"));
        assertEquals(Set.of("cart", "7", "true"), new HashSet<>(CacheTagHelper.getAllCacheIds("OBJECT", null, true)));

        // Each id in the comma list is trimmed. "cart" is still removed although the call throws,
        // and the message names only the absent ids, joined as "gone,lost".
        ApplicationException e = assertThrows(ApplicationException.class,
            () -> CacheTagHelper.deleteFromObjectCache("cart, gone,lost", true, "CACHEREMOVE function", null, true));
        assertTrue(e.getMessage().contains("gone,lost"), e.getMessage());
        assertFalse(CacheTagHelper.cacheExists("cart", null));
        // A trailing * matches by prefix: only "true" starts with t, which leaves "7". The false
        // flag keeps the call quiet.
        CacheTagHelper.deleteFromObjectCache("t*", false, "CACHEREMOVE function", null, false);
        assertEquals(List.of("7"), CacheTagHelper.getAllCacheIds("OBJECT", null, true));

        // another application does not see the values
        FusionContext.getCurrent().setApplicationName("blog");
        assertFalse(CacheTagHelper.cacheExists("7", null));
        FusionContext.getCurrent().setApplicationName("shop");
        assertTrue(CacheTagHelper.cacheExists("7", null));
        CacheTagHelper.clearCache(null, "OBJECT");
        assertFalse(CacheTagHelper.cacheExists("7", null));

        // Property names are accepted in any case and read back upper-cased, with numbers as Long.
        // A limit of one element means that adding "b" evicts "a".
        CacheTagHelper.setCacheProperties(Map.of("timeToLiveSeconds", "60", "maxElementsInMemory", "1"), "object");
        List props = CacheTagHelper.getCacheProperties("OBJECT");
        assertEquals(60L, ((Map) props.get(0)).get("TIMETOLIVESECONDS"));
        CacheTagHelper.addToObjectCache("a", 1, null, "", "", false);
        CacheTagHelper.addToObjectCache("b", 2, null, "", "", false);
        assertEquals(List.of("b"), CacheTagHelper.getAllCacheIds("OBJECT", null, true));
        // Naming a region that does not exist fails when the last flag asks for an exception.
        assertThrows(ApplicationException.class, () -> CacheTagHelper.addToObjectCache("x", 1, "noregion", "", "", true));
    }

    @Test
    void idValidationExpiryAndKeys() throws Exception
    {
        // Ids must be neither blank nor null. A null timespan or a non-numeric idle time fails
        // with the cache's own IllegalArgumentException rather than ApplicationException, and
        // metadata of type PAGE is refused.
        assertThrows(ApplicationException.class, () -> CacheTagHelper.addToObjectCache("  ", 1, null, "", "", false));
        assertThrows(ApplicationException.class, () -> CacheTagHelper.getFromCache(null, "OBJECT", "CACHEGET function", null, false));
        assertThrows(CacheExceptions.IllegalArgumentException.class, () -> CacheTagHelper.addToObjectCache("a", 1, null, null, "", false));
        assertThrows(CacheExceptions.IllegalArgumentException.class, () -> CacheTagHelper.addToObjectCache("a", 1, null, "", "soon", false));
        assertThrows(ApplicationException.class, () -> CacheTagHelper.getCacheMetadata("a", null, "PAGE"));

        // Both durations are given in days, so 2/86400 is two seconds.
        String twoSeconds = String.valueOf(2.0 / 86400 + 1e-9);
        // "span" expires two seconds after it is added, "idle" two seconds after its last read,
        // and "kept" never does.
        CacheTagHelper.addToObjectCache("span", 1, null, twoSeconds, "", false);
        CacheTagHelper.addToObjectCache("idle", 2, null, "", twoSeconds, false);
        CacheTagHelper.addToObjectCache("kept", 3, null, "", "", false);
        // Timeline: at about 1s the read of idle resets its clock. At about 2.2s span is past its
        // two-second life, while idle was read only 1.2s earlier and is read again. At about 4.4s
        // idle has gone 2.2s unread and expires.
        Thread.sleep(1000);
        assertEquals(2, CacheTagHelper.getFromCache("idle", "OBJECT", "f", null, false));
        Thread.sleep(1200);
        assertNull(CacheTagHelper.getFromCache("span", "OBJECT", "f", null, false));
        assertEquals(2, CacheTagHelper.getFromCache("idle", "OBJECT", "f", null, false));
        Thread.sleep(2200);
        assertNull(CacheTagHelper.getFromCache("idle", "OBJECT", "f", null, false));
        assertEquals(3, CacheTagHelper.getFromCache("kept", "OBJECT", "f", null, false));

        // With no name, the key joins the application name and the upper-cased type. A name of
        // "query" is upper-cased, while other names are used as given.
        assertEquals("shopOBJECT", CacheTagHelper.getCacheKey(null, null, "object", (String) null));
        assertEquals("QUERY", CacheTagHelper.getCacheKey("query", "x", "object", "app.properties"));
        assertEquals("mine", CacheTagHelper.getCacheKey("mine", "x", "object", (String) null));
        // Keys have the form servercache___<app>___<NAME>. A null application falls back to the
        // current one ("shop"), and an empty one drops that segment.
        assertEquals("servercache___shop___TEMPLATE", CacheTagHelper.getCacheKey2("template", null, "object", null));
        assertEquals("servercache___OBJECT", CacheTagHelper.getCacheKey2(null, "", "object", null));
        // Strips the prefix and the given application, leaving the bare region name.
        assertEquals("OBJECT", CacheTagHelper.getTrimmedCacheName("servercache___shop___OBJECT", "shop"));
        // Server-prefixed regions are skipped for monitoring unless the last flag is true, and the
        // application's authcache region is skipped too.
        assertTrue(CacheTagHelper.skipRegionForMonitoring("servercache___shop___OBJECT", null, "shop", false));
        assertFalse(CacheTagHelper.skipRegionForMonitoring("servercache___shop___OBJECT", null, "shop", true));
        assertTrue(CacheTagHelper.skipRegionForMonitoring("shop___authcache", "f", "shop", false));
        assertEquals("shopOBJECT", CacheTagHelper.getRegionNameForMonitoring("servercache___shop___OBJECT", "shop",
            GenericCacheFactory.getServerWideCache(), true));
        Struct names = new Struct();
        // After the expiries above only "kept" remains in shop's OBJECT region, so its
        // ELEMENTCOUNT is 1.
        for (Object region : CacheTagHelper.getAllServerCacheMetatdata())
            names.put((String) ((Map) region).get("NAME"), ((Map) region).get("ELEMENTCOUNT"));
        assertEquals(1, names.get("shopOBJECT"));
    }

    @Test
    void cachedQueriesAreRemovedFromTheirOwnCache()
    {
        // A CacheConfig in the context gives the application its own cache, separate from the
        // server-wide one. Each query must therefore be removed from the cache that matches its
        // CacheDetails application: "shop" from its own cache, "" from the server-wide one.
        FusionContext.getCurrent().cacheConfig = new CacheConfig();
        GenericCache own = GenericCacheFactory.getCache();
        GenericCache server = GenericCacheFactory.getServerWideCache();
        own.put(new CacheTO("shop", "QUERY", "q1", "rows", 0, 0, "QUERY", true, null), true);
        server.put(new CacheTO("", "QUERY", "q2", "rows", 0, 0, "QUERY", true, null), true);
        Map<Integer, CacheDetails> queries = new LinkedHashMap<>();
        queries.put(1, new CacheDetails("shop", "q1", "QUERY"));
        queries.put(2, new CacheDetails("", "q2", "QUERY"));
        CacheTagHelper.remove(queries);
        assertNull(own.get(new CacheTO("shop", "QUERY", "q1", null, 0, 0, "QUERY", true, null), false));
        assertNull(server.get(new CacheTO("", "QUERY", "q2", null, 0, 0, "QUERY", true, null), false));
    }

    /** A page whose body counts its runs, cached by the tag; the page's metadata gives the hits. */
    public static String cachePage(String action, String expireURL, int[] runs) throws Exception
    {
        // The page is served as /app/page.cfm with this query string. The flush patterns in
        // templateCache end in * so that they can cover the query string.
        return TagPage.run("?page=2", false, pc -> {
            TagPage.tag(pc, null, new CacheTag(), t -> {
                t.setAction(action);
                t.setExpireURL(expireURL);
                t.setStripWhiteSpace(true);
                t.setMetadata("meta");
            }, body -> body.getOut().print("<p>run " + ++runs[0] + "</p>\n\n\t\n<p>end</p>"));
            // The tag's metadata, when present, is appended after its output as the page's
            // HITCOUNT.
            if (pc.getAttribute("meta") != null)
                pc.getOut().write(" hits=" + ((Map) pc.getAttribute("meta")).get("HITCOUNT"));
        });
    }

    @Test
    void templateCache() throws Exception
    {
        int[] runs = {0};
        // A null action caches like "cache": the first call stores the output with zero hits, and
        // the second is served from the cache without running the body.
        assertEquals("<p>run 1</p>\r<p>end</p> hits=0", cachePage(null, null, runs));
        assertEquals("<p>run 1</p>\r<p>end</p> hits=1", cachePage("cache", null, runs));
        assertEquals(1, runs[0]);
        // An expireURL that does not match this page leaves the entry in place, so the hits climb
        // to 2.
        cachePage("flush", "/app/other*", runs);
        assertEquals("<p>run 1</p>\r<p>end</p> hits=2", cachePage("cache", null, runs));
        // A pattern that matches the page's URL flushes the entry. The next call runs the body
        // again and starts a fresh entry at zero hits.
        cachePage("flush", "/app/page.cfm*", runs);
        assertEquals("<p>run 2</p>\r<p>end</p> hits=0", cachePage("cache", null, runs));
        // An unknown action is rejected.
        assertThrows(ApplicationException.class, () -> cachePage("sweep", null, runs));
    }

    @Test
    void serialization() throws Exception
    {
        Struct s = new Struct();
        s.put("Items", new ArrayList<>(List.of(1, "two")));
        // The encoded text decodes back to an equal Struct. Text that is not such an encoding
        // comes back unchanged.
        assertEquals(s, CacheTagHelper.stringToObject(CacheTagHelper.objectToString(s)));
        assertEquals("plain", CacheTagHelper.stringToObject("plain"));

        // Captures records on the coldfusion.security logger so the refusal below can be checked.
        List<LogRecord> warnings = new ArrayList<>();
        Logger security = Logger.getLogger("coldfusion.security");
        Handler handler = new Handler() {
            public void publish(LogRecord r) { warnings.add(r); }
            public void flush() { }
            public void close() { }
        };
        security.addHandler(handler);
        try {
            // java.io.File serializes, but decoding refuses it: stringToObject returns the encoded
            // text itself and logs a warning that names the class.
            String file = CacheTagHelper.objectToString(new File("x"));
            assertEquals(file, CacheTagHelper.stringToObject(file));
            assertTrue(warnings.stream().anyMatch(r -> r.getMessage().contains("java.io.File")), warnings.toString());
            // Six hundred nested arrays are likewise handed back undecoded.
            Object[] deep = {};
            for (int i = 0; i < 600; i++)
                deep = new Object[] { deep };
            String deepString = CacheTagHelper.objectToString(deep);
            assertEquals(deepString, CacheTagHelper.stringToObject(deepString));

            // Base64 Java serialization of a String, Integer or Date decodes to the id itself. A
            // serialized Struct, or text that is not Base64, is returned as given.
            for (Object id : List.of("id", 42, new Date(0)))
                assertEquals(id, CacheTagHelper.stringToCacheId(serialized(id)));
            String struct = serialized(s);
            assertEquals(struct, CacheTagHelper.stringToCacheId(struct));
            assertEquals("not base64!", CacheTagHelper.stringToCacheId("not base64!"));
        } finally {
            security.removeHandler(handler);
        }
        // Expected sizes: 3 for "abc", 8 for a long, more than 50 for the serialized Struct, and 0
        // for an object that cannot be serialized.
        assertEquals(3, CacheTagHelper.getSerializedSize("abc"));
        assertEquals(8, CacheTagHelper.getSerializedSize(5L));
        assertTrue(CacheTagHelper.getSerializedSize(s) > 50);
        assertEquals(0, CacheTagHelper.getSerializedSize(new Object()));
    }

    @Test
    void configuration() throws Exception
    {
        Path file = root.resolve("cache.properties");
        // timeToLiveSeconds holds a non-number, so the time span stays at 86400. The map's
        // upper-case MAXELEMENTSINMEMORY overrides the file's 50 with 70.
        Files.writeString(file, "timeToIdleSeconds=100\ntimeToLiveSeconds=soon\neternal=true\nmaxElementsInMemory=50\n");
        CacheConfig config = new CacheConfig();
        CacheTagHelper.readApplicationLevelProperties(file.toString(), config, Map.of("MAXELEMENTSINMEMORY", "70"));
        assertEquals(100, config.getCacheIdleTime());
        assertEquals(86400, config.getCacheTimeSpan());
        assertTrue(config.isCacheEternal());
        assertEquals(70, config.getCacheMaxElements());

        // With this config in the context, getCache builds a cache for "shop", registers it in the
        // manager map and lists the application. A region created in it takes the file's idle time
        // of 100.
        FusionContext.getCurrent().cacheConfig = config;
        GenericCache own = GenericCacheFactory.getCache();
        assertTrue(own.isApplicationSpecificCache());
        assertSame(own, GenericCacheFactory.getCacheManagerMap().get("shop"));
        assertEquals(List.of("shop"), CacheTagHelper.getAllApplicationList());
        assertNotNull(own.getCache(null, null, "customcache"));
        assertEquals("100", ((Map) CacheTagHelper.getCacheProperties("customcache").get(0)).get("TIMETOIDLESECONDS").toString());

        // For jcs the settings are written to lib/cache.ccf under the root: timeToIdleSeconds
        // becomes IdleTime and eternal becomes IsEternal. The sublist skips the file's first line,
        // and reading back uses the upper-cased name.
        CacheTagHelper.setServerSetting("timeToIdleSeconds", "jcs", 300);
        CacheTagHelper.setServerSetting("eternal", "jcs", false);
        assertEquals("300", CacheTagHelper.getServerSetting("TIMETOIDLESECONDS", "jcs"));
        List<String> lines = Files.readAllLines(root.resolve("lib/cache.ccf"));
        assertEquals(List.of("jcs.default.elementattributes.IdleTime=300", "jcs.default.elementattributes.IsEternal=false"), lines.subList(1, 3));
        // For ehcache the string "yes" is returned as boolean true, and keys come back
        // upper-cased.
        CacheTagHelper.setServerSetting("metadata", "ehcache", "yes");
        CacheTagHelper.setServerSetting("evictionChunkSize", "ehcache", 20);
        assertEquals(Map.of("METADATA", true, "EVICTIONCHUNKSIZE", 20), CacheTagHelper.getCacheServerSettings("ehcache"));
        // a settings file that cannot be read is kept as it is, not rewritten with the one key
        Path memcached = Files.writeString(root.resolve("lib/memcachedcache.properties"), "diskStorePath=C:\\users\\cache\n");
        CacheTagHelper.setServerSetting("metadata", "memcached", true);
        assertEquals("diskStorePath=C:\\users\\cache\n", Files.readString(memcached));

        // Engines are folders under wwwroot/CFIDE/cache whose cache.cfc implements
        // CFIDE.cache.ICustomCache. redis qualifies even after a leading comment, while plain has
        // no implements and is left out.
        Path engines = Files.createDirectories(root.resolve("wwwroot/CFIDE/cache"));
        Files.writeString(engines.resolve("ICustomCache.cfc"), "interface { }");
        Files.createDirectories(engines.resolve("redis"));
        Files.writeString(engines.resolve("redis/cache.cfc"), "<!--- engine ---><cfcomponent implements=\"CFIDE.cache.ICustomCache\"></cfcomponent>");
        Files.createDirectories(engines.resolve("plain"));
        Files.writeString(engines.resolve("plain/cache.cfc"), "component output=false { }");
        assertEquals(Map.of("redis", 1), CacheTagHelper.getCachingEngines());
    }

    @Test
    void jcsClusterTables() throws Exception
    {
        // Dropping the table first makes the check start from false, whatever earlier runs left
        // behind.
        try (Connection con = DataSourceFactory.getInstance().getDataSource("test").getConnection()) {
            con.createStatement().executeUpdate("drop table if exists JCS_STORE");
        }
        // This static field is the cluster datasource name that the check and the setter work
        // with.
        CacheTagHelper.JCSDSNNAME = "test";
        assertFalse(CacheTagHelper.isJCSClusterTablesCreated());
        // the check closes its connection
        int open = connections();
        for (int i = 0; i < 10; i++)
            CacheTagHelper.isJCSClusterTablesCreated();
        assertTrue(connections() < open + 10, "connections left open");
        // With false as the second argument the call creates JCS_STORE, as the metadata lookup
        // confirms.
        CacheTagHelper.setJCSClusterDsnName("test", false);
        try (Connection con = DataSourceFactory.getInstance().getDataSource("test").getConnection()) {
            assertTrue(con.getMetaData().getTables("test", null, "JCS_STORE", null).next());
        }
        // When the new datasource is unreachable or unknown, the call throws and JCSDSNNAME keeps
        // "test".
        assertThrows(SQLException.class, () -> CacheTagHelper.setJCSClusterDsnName("down", true));
        assertEquals("test", CacheTagHelper.JCSDSNNAME);
        assertThrows(Exception.class, () -> CacheTagHelper.setJCSClusterDsnName("nosuch", true));
        assertEquals("test", CacheTagHelper.JCSDSNNAME);
    }

    @Test
    void memcachedCheck() throws Exception
    {
        // The test is skipped unless a memcached binary is installed at that path.
        assumeTrue(new File("/usr/bin/memcached").canExecute(), "memcached is not installed");
        int port;
        // Binding to port 0 and closing again yields a port that is free at that moment for
        // memcached to use.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process memcached = new ProcessBuilder("/usr/bin/memcached", "-l", "127.0.0.1", "-p", String.valueOf(port), "-U", "0", "-u", "nobody")
            .redirectErrorStream(true).start();
        try (ServerSocket mute = new ServerSocket(0)) {
            // Polls up to 50 times at 100 ms, about five seconds in all, until the server accepts
            // connections.
            for (int i = 0; i < 50 && !answers(port); i++)
                Thread.sleep(100);
            assertTrue(CacheTagHelper.verifyMemcachedConnection("127.0.0.1:" + port).startsWith("Connected"));
            // This peer accepts one connection and closes it without replying, so the probe
            // reports that the server did not answer.
            Thread mutePeer = new Thread(() -> { try { mute.accept().close(); } catch (IOException e) { } });
            mutePeer.start();
            assertTrue(CacheTagHelper.verifyMemcachedConnection("127.0.0.1:" + mute.getLocalPort()).contains("did not answer"));
        } finally {
            memcached.destroy();
            memcached.waitFor();
        }
        // Once the process has exited nothing listens on the port, and the probe reports a failed
        // connection.
        assertTrue(CacheTagHelper.verifyMemcachedConnection("127.0.0.1:" + port).startsWith("Could not connect"));
    }

    /**
     * Produces Base64 of standard Java serialization, the form that stringToCacheId is given
     * above.
     */
    private static String serialized(Object o) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads the server's Threads_connected status. The row holds the name and then the value, so
     * the count is in column 2, and this query's own connection is counted the same way each time.
     */
    private static int connections() throws SQLException
    {
        try (Connection con = DataSourceFactory.getInstance().getDataSource("test").getConnection();
            ResultSet rs = con.createStatement().executeQuery("show status like 'Threads_connected'")) {
            rs.next();
            return rs.getInt(2);
        }
    }

    /**
     * Reports whether a TCP connection to the local port succeeds; it is used to wait for
     * memcached to start.
     */
    private static boolean answers(int port)
    {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
