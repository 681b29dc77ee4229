/*
 * Starts an embedded Jetty server with the REST request filter and a Jersey container built from a
 * RestApplication, then drives the HelloComponent endpoints over HTTP. The `call` helper sends one
 * request and `body` reads whatever answer came back. The first test covers status codes, the
 * client-id check, error bodies and switching enforcement off. The second calls
 * RestClientVerification directly with a REST-flagged FusionContext to show that a nested verified
 * invocation does not drop the outer call's marker. The static server, base URL and system
 * properties are shared by both tests, and `stop` clears the properties afterwards.
 */
package coldfusion.rest.method.dispatch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.ws.rs.WebApplicationException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import coldfusion.filter.FusionContext;
import coldfusion.rest.RestApplication;
import coldfusion.rest.RestRequestFilter;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

class RestDispatchTest {
    /**
     * Started once in `start` and stopped in `stop`, so every test reuses the same server.
     */
    private static Server jetty;
    /**
     * Ends in "hello/", so `call` appends a bare relative path such as "greet?name=Ann".
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Set before the RestApplication below is built, and cleared again in `stop`.
        System.setProperty("coldfusion.rest.components", HelloComponent.class.getName());
        // The default cookie handler keeps the session cookie between HttpURLConnection calls.
        // Without it each call would land in a fresh session, and the client id fetched from
        // "clientid" would not match the session that "secret" checks.
        CookieHandler.setDefault(new CookieManager());
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        // Binding to loopback keeps the test server off external interfaces.
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/cfusion");
        context.addFilter(RestRequestFilter.class, "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ServletContainer(new RestApplication())), "/rest/*");
        jetty.setHandler(context);
        jetty.start();
        // Read after `start`, because only then does the connector know the port it was bound to;
        // a default connector gets a free port from the system.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/cfusion/rest/hello/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        // Cleared here as well, in case a failed assertion skipped the clearing at the end of the
        // first test.
        System.clearProperty(RestClientVerification.ENFORCE_PROPERTY);
        System.clearProperty("coldfusion.rest.components");
    }

    /**
     * Sends one request and returns the open connection, so the caller can still read the status,
     * headers and body. A non-null `form` becomes a URL-encoded POST-style body, and a non-null
     * `accept` sets the Accept header.
     */
    private static HttpURLConnection call(String method, String path, String form, String accept) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        if (accept != null)
            c.setRequestProperty("Accept", accept);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Forces the exchange to complete now, so the body and status are ready when the helper
        // returns.
        c.getResponseCode();
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // For status 400 and above `getInputStream` throws, so the error stream is read instead;
        // that stream can be null when the answer has no body, and then the result is "".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void componentMethodsAnswerThroughJersey() throws Exception {
        HttpURLConnection c = call("GET", "greet?name=Ann", null, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("Hello Ann", body(c));
        // The same endpoint also takes its argument from a form body.
        assertEquals("Hello Bo", body(call("POST", "greet", "name=Bo", null)));

        c = call("PUT", "created", null, null);
        assertEquals(201, c.getResponseCode());
        assertEquals("hello", c.getHeaderField("X-Made-By"));
        assertEquals("made", body(c));
        // A PUT whose answer carries no content comes back as 204.
        assertEquals(204, call("PUT", "touch?x=1", null, null).getResponseCode());

        // verifyClient: 403 without the session's client id, 200 with it
        assertEquals(403, call("GET", "secret", null, null).getResponseCode());
        String clientId = body(call("GET", "clientid", null, null));
        // Flips the first character between "0" and "1" to get an id of the same length that
        // differs from the real one, for example "5ab…" becomes "0ab…".
        assertEquals(403, call("GET", "secret?_cf_clientid=" + (clientId.startsWith("0") ? "1" : "0") + clientId.substring(1), null, null).getResponseCode());
        c = call("GET", "secret?_cf_clientid=" + clientId, null, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("secret", body(c));

        // errors: the HTML form when the method produces text/html
        c = call("GET", "fail", null, null);
        assertEquals(500, c.getResponseCode());
        // The error page escapes markup in the message, so "broken <b>" shows up as "broken
        // &lt;b&gt;".
        assertTrue(body(c).contains("broken &lt;b&gt;"));
        c = call("GET", "failjson", null, null);
        assertEquals(500, c.getResponseCode());
        // For a method that does not produce HTML, the 500 body does not echo the exception
        // message.
        assertFalse(body(c).contains("broken"));

        // enforcement switched off: allowed, and the warning is logged once
        System.setProperty(RestClientVerification.ENFORCE_PROPERTY, "false");
        // Resets the log-once state so the request below is the first to see enforcement disabled.
        RestClientVerification.resetDisabledWarningForTest();
        assertEquals(200, call("GET", "secret", null, null).getResponseCode());
        // Returns false because the request above already issued the warning.
        assertFalse(RestClientVerification.warnIfDisabled());
        System.clearProperty(RestClientVerification.ENFORCE_PROPERTY);
    }

    @Test
    void nestedVerifiedDispatchRestoresTheOuterMarker() throws Throwable {
        // The component's "secret" method carries verifyClient=true, so a skeleton invocation of
        // it must happen inside a verified call.
        TemplateProxy proxy = new TemplateProxy("rest.guarded",
            new UDFMethod("secret", Collections.singletonMap("verifyClient", "true"), (page, args) -> "x"));
        FusionContext context = new FusionContext();
        context.setRestServiceCall(true);
        // `setCurrent` returns the context that was installed before, and the finally block puts
        // it back.
        FusionContext previous = FusionContext.setCurrent(context);
        try {
            Method toString = Object.class.getMethod("toString");
            InvocationHandler inner = (resource, m, args) -> "inner";
            // Runs a nested verified invocation first and then checks the skeleton call. That
            // check succeeds only if the inner call restored the outer call's marker on its way
            // out.
            InvocationHandler outer = (resource, m, args) -> {
                RestClientVerification.invokeVerified(resource, m, inner, args);
                RestClientVerification.verifySkeletonInvocation(proxy, "secret");
                return "outer";
            };
            assertEquals("outer", RestClientVerification.invokeVerified(new Object(), toString, outer, new Object[0]));
            // Outside any `invokeVerified` no marker is set, so the same check fails with 403.
            WebApplicationException denied = assertThrows(WebApplicationException.class,
                () -> RestClientVerification.verifySkeletonInvocation(proxy, "secret"));
            assertEquals(403, denied.getResponse().getStatus());
        } finally {
            FusionContext.setCurrent(previous);
        }
    }
}
