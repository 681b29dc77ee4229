/*
 * Runs the servlet from its web.xml in Jetty on a web root under target/test, with the converter
 * script and its Java source copied from ../stubs/webkit-converter into Resources/bin, and serves
 * the calling server's pages from a local HttpServer. The tests share state and depend on their
 * order: test 1 starts the shared Jetty and sets url, tests 2 to 5 register server ids and convert
 * through it, and test 6 stops it and nulls jetty. The session file the service writes is read to
 * see what register and unregister changed. Parent-first class loading lets the tests look into
 * the same ServicePool and QueueRegistry the servlet uses.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.PdfgClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The servlet with its web.xml in Jetty; engine WEBKIT runs the converter stand-in from stubs/.
 * The tests run in order on one service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PdfgServletTest {
	/**
	 * Web root handed to WebAppContext; the service's Resources/bin lies under it.
	 */
	static final Path root = Path.of("target/test/webroot");
	/**
	 * Read by the tests to check that a registration or unregistration reached the stored
	 * sessions.
	 */
	static final Path sessionFile = root.resolve("Resources/bin/sessionId.json");
	static HttpServer pages;
	static String pageUrl;
	static Server jetty;
	static String url;
	/**
	 * One key pair for all tests, made at class load; the checked exception is wrapped so it can
	 * seed a static field.
	 */
	static final KeyPair keys = newKeys();

	static KeyPair newKeys() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	static void prepare() throws Exception {
		Path bin = root.resolve("Resources/bin");
		Files.createDirectories(bin);
		Files.createDirectories(Path.of("target/logs"));
		// Removed first so the file only holds this run's sessions.
		Files.deleteIfExists(sessionFile);
		for (String f : new String[] {"HTML2PDFConverter.sh", "WebKitConverterStub.java"}) {
			Files.copy(Path.of("../stubs/webkit-converter", f), bin.resolve(f), StandardCopyOption.REPLACE_EXISTING);
		}
		// The copied script must be executable for the service to launch it.
		bin.resolve("HTML2PDFConverter.sh").toFile().setExecutable(true);
		// the calling server's pages
		pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor the server handles requests one at a time, so the sleeping
		// /slow.html would hold up every other page.
		pages.setExecutor(Executors.newCachedThreadPool());
		pages.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Sleeps 3 seconds, longer than the 1-second ConversionTimeout used by the timeout
			// tests; an interruption just ends the wait early.
			if (path.equals("/slow.html")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
			// Same body for every path; the &amp; entity must come out as "Totals & notes" in the
			// PDF text.
			byte[] body = "<html><body><h1>Quarterly report</h1><p>Totals &amp; notes</p></body></html>".getBytes(StandardCharsets.UTF_8);
			// /missing.html answers 404 with a body, so the converter reports a failed fetch.
			ex.sendResponseHeaders(path.equals("/missing.html") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		pages.start();
		pageUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() throws Exception {
		// Jetty is stopped here only if test 6 did not already stop it and set it to null.
		pages.stop(0);
		if (jetty != null) {
			jetty.stop();
		}
	}

	/**
	 * overrideParams are context-param elements wrapped in an override descriptor applied on top
	 * of web.xml; null starts with web.xml alone, and port 0 picks a free port.
	 */
	static Server startService(String overrideParams) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext(root.toString(), "/");
		context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// Classes come from the test's class loader first, so the static registries the tests
		// inspect are the ones the servlet fills.
		context.setParentLoaderPriority(true);
		if (overrideParams != null) {
			// Rewritten on every call that has overrides.
			Path override = Path.of("target/test/override-web.xml");
			Files.writeString(override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">"
					+ overrideParams + "</web-app>");
			context.addOverrideDescriptor(override.toString());
		}
		server.setHandler(context);
		server.start();
		return server;
	}

	static HttpResponse<String> get(String base, String path) throws Exception {
		// The base from getURI ends in '/', so callers append paths such as "verify" without a
		// slash.
		return PdfgClient.http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String text(HttpResponse<byte[]> r) {
		// ISO-8859-1 maps each byte to one char, so binary PDF bytes can be searched as text.
		return new String(r.body(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * extra holds key/value pairs added after the standard fields; Map.of is immutable, hence the
	 * copy into a LinkedHashMap. The engine is always webkit.
	 */
	static HttpResponse<byte[]> convert(String serverId, String token, String sourceUrl, String... extra) throws Exception {
		Map<String, String> form = new java.util.LinkedHashMap<>(Map.of("action", "convert", "serverid", serverId,
				"engine", "webkit", "authtoken", token, "conversionrequest", PdfgClient.conversionRequest(sourceUrl)));
		for (int i = 0; i < extra.length; i += 2) {
			form.put(extra[i], extra[i + 1]);
		}
		return PdfgClient.post(url, form);
	}

	@Test
	@Order(1)
	void verifyReportsInit() throws Exception {
		// maxService 0 must make the verify action answer 500 with the settings message instead of
		// the service starting.
		Server bad = startService("<context-param><param-name>maxService</param-name><param-value>0</param-value></context-param>");
		try {
			HttpResponse<String> r = get(bad.getURI().toString(), "verify");
			assertEquals(500, r.statusCode());
			assertTrue(r.body().contains("maxService setting should not be equal or less than 0"), r.body());
		} finally {
			bad.stop();
		}
		// The shared service is started only after the bad one has stopped; later tests use its
		// url.
		jetty = startService(null);
		url = jetty.getURI().toString();
		assertEquals(200, get(url, "verify").statusCode());
		// Any path other than verify is answered with 400.
		assertEquals(400, get(url, "other").statusCode());
	}

	@Test
	@Order(2)
	void register() throws Exception {
		// A missing action gives 400, a missing server id 400, and a publickey that is not a key
		// 500.
		assertEquals(400, PdfgClient.post(url, Map.of("serverid", "cf1")).statusCode());
		assertEquals(400, PdfgClient.post(url, Map.of("action", "register")).statusCode());
		assertEquals(500, PdfgClient.post(url, Map.of("action", "register", "serverid", "cf1", "engine", "webkit",
				"publickey", Base64.getEncoder().encodeToString("not a key".getBytes()))).statusCode());
		// The session id is stored in the file as a quoted string.
		long session = PdfgClient.register(url, "cf1", "webkit", keys);
		assertTrue(Files.readString(sessionFile).contains("\"" + session + "\""), Files.readString(sessionFile) + " " + session);
	}

	@Test
	@Order(3)
	void convertWithWebkit() throws Exception {
		// Registering again gives a new session id, so the token is built from this one.
		String token = PdfgClient.authToken("cf1", PdfgClient.register(url, "cf1", "webkit", keys));
		HttpResponse<byte[]> r = convert("cf1", token, pageUrl + "report.html");
		assertEquals(200, r.statusCode(), text(r));
		assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElse(""));
		assertTrue(text(r).startsWith("%PDF-"));
		// Heading and paragraph appear as text-showing operators, the entity decoded.
		assertTrue(text(r).contains("(Quarterly report) Tj") && text(r).contains("(Totals & notes) Tj"), text(r));

		// A Base64 token that does not decrypt to this server id is rejected with 500.
		assertEquals(500, convert("cf1", "d3Jvbmc=", pageUrl + "report.html").statusCode());
		// A non-numeric ConversionTimeout, an ftp source URL and a DestFile setting are each
		// refused with 400.
		assertEquals(400, convert("cf1", token, pageUrl + "report.html", "ConversionTimeout", "soon").statusCode());
		assertEquals(400, convert("cf1", token, "ftp://127.0.0.1/report.html").statusCode());
		assertEquals(400, PdfgClient.convert(url, "cf1", "webkit", token, "<PDFConversion><PDFOperation name='Convert'>"
				+ "<Setting name='DestFile' value='/tmp/x.pdf'/></PDFOperation></PDFConversion>").statusCode());
		// the converter's FAILED reply is reported with its message
		r = convert("cf1", token, pageUrl + "missing.html");
		assertEquals(400, r.statusCode());
		// The converter's failure reply carries the 404 status of the page fetch.
		assertTrue(text(r).contains("HTTP status 404"), text(r));
		// a conversion that no service ran is no success
		assertFalse(QueueRegistry.getInstance().getQueue("webkit").getEngine()
				.convert(PdfgClient.conversionRequest(pageUrl + "report.html"), null, null, 1000));
	}

	@Test
	@Order(4)
	void timedOutConversionRestartsTheConverter() throws Exception {
		String token = PdfgClient.authToken("cf1", PdfgClient.register(url, "cf1", "webkit", keys));
		// Copied before the timeout, so the old services can be checked after the pool replaces
		// them.
		List<PdfgService> before = new ArrayList<>(ServicePool.getPool("WEBKIT").getServices());
		// A 1-second limit against the 3-second page forces the timeout.
		HttpResponse<byte[]> r = convert("cf1", token, pageUrl + "slow.html", "ConversionTimeout", "1");
		assertEquals(500, r.statusCode());
		assertTrue(text(r).contains(ErrorMessages.conversionTimeoutExceeded), text(r));
		// Retries up to 30 times a second apart until a replacement converter answers 200.
		for (int i = 0; i < 30 && r.statusCode() != 200; i++) {
			Thread.sleep(1000);
			r = convert("cf1", token, pageUrl + "report.html");
		}
		assertEquals(200, r.statusCode());
		// Each service that ran before the timeout has an ended process and is gone from the pool.
		for (PdfgService old : before) {
			assertFalse(old.getProcess().isAlive());
			assertFalse(ServicePool.getPool("WEBKIT").getServices().contains(old));
		}
		// The pool holds at least one new service after the replacement.
		assertNotEquals(0, ServicePool.getPool("WEBKIT").getServices().size());
	}

	@Test
	@Order(5)
	void unregister() throws Exception {
		String token = PdfgClient.authToken("cf2", PdfgClient.register(url, "cf2", "webkit", keys));
		assertEquals(200, convert("cf2", token, pageUrl + "report.html").statusCode());
		// Unregistering removes cf2 from the session file, after which the old token fails with
		// 500 until cf2 registers again.
		assertEquals(200, PdfgClient.post(url, Map.of("action", "unregister", "serverid", "cf2")).statusCode());
		assertFalse(Files.readString(sessionFile).contains("cf2"));
		assertEquals(500, convert("cf2", token, pageUrl + "report.html").statusCode());
		token = PdfgClient.authToken("cf2", PdfgClient.register(url, "cf2", "webkit", keys));
		assertEquals(200, convert("cf2", token, pageUrl + "report.html").statusCode());
	}

	@Test
	@Order(6)
	void shutdownTerminatesConverters() throws Exception {
		// Collected before stopping, while the pool still lists its services.
		List<Process> processes = new ArrayList<>();
		for (PdfgService service : ServicePool.getPool("WEBKIT").getServices()) {
			processes.add(service.getProcess());
		}
		jetty.stop();
		jetty = null;
		for (Process p : processes) {
			// Each converter process must exit within 20 seconds with status 0 once Jetty stops.
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
	}
}
