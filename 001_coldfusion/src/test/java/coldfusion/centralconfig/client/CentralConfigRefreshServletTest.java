/*
 * Runs the trigger servlet in an embedded Jetty server on a loopback port and drives it over HTTP.
 * It checks which requests are refused and what each accepted action does to the central-config
 * client settings, the server services and the caches. start writes a temporary root with a client
 * properties file, points coldfusion.rootdir at it and reloads CentralConfigClientUtil before any
 * request; stop undoes this. One test changes this shared static state step by step, so its steps
 * depend on their order. Partway through, a stub central server is launched as a separate JVM
 * process.
 */
package coldfusion.centralconfig.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import coldfusion.mobile.MobileServlet;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceFactory;

class CentralConfigRefreshServletTest {
    /**
     * This is the exact body returned for every refused request; refusals are recognised by this
     * body rather than by a status code.
     */
    private static final String INVALID = "{\"error\":\"invalidkey\"}";
    private static Server jetty;
    /**
     * The stub central server process stays null until startCentralServer runs, and stop destroys
     * it if set.
     */
    private static Process ccs;
    /**
     * The port is reserved at startup but bound only later by the stub server, so the add request
     * can name it before the stub exists.
     */
    private static int ccsPort;
    private static String base;
    /**
     * This holds the previous rootdir property, which stop restores; when none was set it is null
     * and the temporary path stays in place.
     */
    private static String oldRoot;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createTempDirectory("cfroot");
        Files.createDirectories(root.resolve("lib"));
        // The client starts disabled, with current version -1, peer bootstrap allowed, and
        // neo-security.xml listed but excluded. The metadata and module-reload assertions below
        // rely on these values.
        Files.write(root.resolve("lib/ccs-client.properties"), ("enabled=false\nsecretkey=k3y\nallowpeerbootstrap=true\n"
            + "currentversion=-1\nenvironment=qa\nmodules=neo-solr.xml,neo-security.xml\nexcludedfiles=neo-security.xml\n")
            .getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(root.resolve("wwwroot"));
        oldRoot = System.setProperty("coldfusion.rootdir", root.toString());
        // The reload makes the client read the properties just written rather than settings from
        // an earlier root.
        CentralConfigClientUtil.reload();
        // Binding port 0 lets the OS choose a free port; the socket closes at once so the stub
        // server can bind that port later.
        try (ServerSocket s = new ServerSocket(0)) {
            ccsPort = s.getLocalPort();
        }
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        // Only the loopback interface is used, which is the same host later registered as the
        // central server.
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/cfusion");
        context.addServlet(CentralConfigRefreshServlet.class, "/ccstrigger");
        jetty.setHandler(context);
        jetty.start();
        // The base URL already ends in '?', so call appends the query directly.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/cfusion/ccstrigger?";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        if (ccs != null)
            ccs.destroy();
        if (oldRoot != null)
            System.setProperty("coldfusion.rootdir", oldRoot);
        // Reloading after restoring the property makes the client settings follow the restored
        // root again.
        CentralConfigClientUtil.reload();
    }

    private static String call(String method, String query, String body) throws Exception {
        // Unless the query starts with its own secretkey, the configured key is prepended. For
        // example, "action=metadata" becomes "secretkey=<configured>&action=metadata".
        HttpURLConnection c = (HttpURLConnection) new URL(base + (query.startsWith("secretkey=") ? "" : "secretkey=k3y&") + query).openConnection();
        c.setRequestMethod(method);
        // Any non-null body, even an empty one, switches on output with an XML content type; a
        // null body sends nothing.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException on an error status, so each call expects success, and
        // refusals show up only as the INVALID body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void startCentralServer() throws Exception {
        // The stub source is looked for relative to two working directories and is run with the
        // current JDK's single-file source launcher, given the reserved port.
        File stub = new File("../stubs/ccs-server/CentralConfigServer.java");
        if (!stub.exists())
            stub = new File("stubs/ccs-server/CentralConfigServer.java");
        ccs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stub.getPath(), String.valueOf(ccsPort))
            .inheritIO().start();
        // This polls the availability check up to 100 times, 200 ms apart (about 20 seconds). If
        // the stub never answers, it carries on silently and the later assertions fail instead.
        for (int i = 0; i < 100 && !CentralConfigClientUtil.recheckCCSAvailability(); i++)
            Thread.sleep(200);
    }

    @Test
    void triggerRequestsAreGatedAndActed() throws Exception {
        ServiceBase solr = (ServiceBase) ServiceFactory.getSolrService();
        ServiceBase security = ServiceFactory.getSecurityService();

        // key, peer and bootstrap gates
        assertEquals(INVALID, call("GET", "secretkey=bad&action=metadata", null));
        // A wrong key is refused for POST module requests as well as GET actions.
        assertEquals(INVALID, call("POST", "secretkey=bad&serverid=7", ""));
        // With the right key but no central server registered yet, metadata is still refused.
        assertEquals(INVALID, call("GET", "action=metadata", null));
        // %20 decodes to a space, so a blank server name is refused.
        assertEquals(INVALID, call("GET", "action=add&server=%20", null));
        // Adding the loopback host with the reserved port answers with an empty body and enables
        // the client, even though the properties say enabled=false and the stub is not running
        // yet.
        assertEquals("", call("GET", "action=add&server=127.0.0.1&port=" + ccsPort, null));
        assertTrue(CentralConfigClientUtil.isEnabled());
        // A further add, here asking for https, is refused once a server is registered.
        assertEquals(INVALID, call("GET", "action=add&server=127.0.0.1&protocol=https", null));
        // Metadata is answered only while the registered server is the loopback host the request
        // comes from; any other registered host gets the refusal body.
        CentralConfigClientUtil.setServer("peer.invalid");
        assertEquals(INVALID, call("GET", "action=metadata", null));
        CentralConfigClientUtil.setServer("127.0.0.1");
        String meta = call("GET", "action=metadata", null);
        // enabled reads true because add switched it on, not the false from the properties file.
        assertTrue(meta.contains("\"currentversion\":\"-1\"") && meta.contains("\"enabled\":true")
            && meta.contains("\"environment\":\"qa\""), meta);

        // enabled-state gates
        call("GET", "action=disable", null);
        assertFalse(CentralConfigClientUtil.isEnabled());
        // Forcing availability to true shows that ccsdown is ignored while the client is disabled
        // and takes effect once it is enabled.
        CentralConfigClientUtil.setCCSServerStatus(true);
        call("GET", "action=ccsdown", null);
        assertTrue(CentralConfigClientUtil.isCCSAvailaible());
        call("GET", "action=enable", null);
        call("GET", "action=ccsdown", null);
        assertFalse(CentralConfigClientUtil.isCCSAvailaible());

        // reloadall only while the central server answers
        solr.stop();
        // With the stub not yet running, reloadall leaves solr stopped; once the stub answers, the
        // same request starts it.
        call("GET", "action=reloadall", null);
        assertFalse(solr.isRunning());
        startCentralServer();
        call("GET", "action=reloadall", null);
        assertTrue(solr.isRunning());

        // module reloads by POST: allowed, excluded, and this node's own serverid
        solr.stop();
        security.stop();
        // A request carrying this node's own serverid is not acted on, and an excluded module is
        // not reloaded. Only another node's request for an allowed module restarts its service.
        call("POST", "serverid=" + ServiceBase.serverId + "&module=neo-solr.xml", "<wddxPacket/>");
        assertFalse(solr.isRunning());
        call("POST", "serverid=99&module=neo-security.xml", "<wddxPacket/>");
        assertFalse(security.isRunning());
        call("POST", "serverid=99&module=neo-solr.xml", "<wddxPacket/>");
        assertTrue(solr.isRunning());
        security.start();

        // button actions reach their services
        Path cfc = Path.of(ServiceFactory.getRuntimeService().getWebRoot(), "shop.cfc");
        // An empty shop.cfc in the web root lets the component resolve. After the file is deleted,
        // the cached result still resolves until clearcomponentcache empties the cache.
        Files.write(cfc, new byte[0]);
        assertEquals(cfc.toFile(), TemplateProxyFactory.getResolvedFile("shop", null));
        Files.delete(cfc);
        assertEquals(cfc.toFile(), TemplateProxyFactory.getResolvedFile("shop", null), "cached");
        call("POST", "serverid=99&action=clearcomponentcache", "");
        assertThrows(ApplicationException.class, () -> TemplateProxyFactory.getResolvedFile("shop", null));
        // A query entry placed in the server-wide cache must be gone after clearquerycache.
        CacheTO query = new CacheTO(null, "QUERY", "q1", "rows", 0, 0, "QUERY", true, null);
        GenericCacheFactory.getServerWideCache().put(query, false);
        call("POST", "serverid=99&action=clearquerycache", "");
        assertNull(GenericCacheFactory.getServerWideCache().get(query, false));
        call("POST", "serverid=99&action=enablecors&param1=true", "");
        assertTrue(MobileServlet.isCORSEnabled());

        // pushed files come back from the central server
        CentralConfigClientUtil.pushToCCS("ehcache.properties", java.util.Collections.singletonMap("k", "v"));
        // Pushing a one-entry map and pulling the file back checks that the stub stores it as a
        // k=v line.
        assertTrue(new String(Files.readAllBytes(CentralConfigClientUtil.pullFromCCSFile("ehcache.properties").toPath()),
            StandardCharsets.UTF_8).contains("k=v"));
    }

    @Test
    void stateGateAndKeyComparison() {
        // These cases pin the gate: a null action and metadata pass even when the supplier reports
        // false, and reloadall passes when it reports true. restart and ccsup are refused in the
        // states shown.
        assertTrue(CentralConfigRefreshServlet.isActionPermittedByCCSState(null, false, () -> false));
        assertFalse(CentralConfigRefreshServlet.isActionPermittedByCCSState("restart", true, () -> false));
        assertTrue(CentralConfigRefreshServlet.isActionPermittedByCCSState("reloadall", false, () -> true));
        assertFalse(CentralConfigRefreshServlet.isActionPermittedByCCSState("ccsup", false, () -> true));
        assertTrue(CentralConfigRefreshServlet.isActionPermittedByCCSState("metadata", false, () -> false));
        // Besides a length mismatch and null, two empty strings also compare unequal, so an empty
        // configured key never matches.
        assertTrue(CentralConfigRefreshServlet.constantTimeEquals("k3y", "k3y"));
        assertFalse(CentralConfigRefreshServlet.constantTimeEquals("k3y", "k3"));
        assertFalse(CentralConfigRefreshServlet.constantTimeEquals("", ""));
        assertFalse(CentralConfigRefreshServlet.constantTimeEquals(null, "k3y"));
    }
}
