/*
 * Starts two page servers, one serving the page and its relative logo and one on another port that
 * counts every fetch, then starts the servlet through PdfgServletTest and converts with engine
 * pdfreactor. The counters show the relative image fetched once and the image on the other server
 * never fetched. A second conversion with a 1-second timeout on a page that takes 3 seconds must
 * fail with the timeout message, and the conversion after it must succeed.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import client.PdfgClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * Engine PDFREACTOR through the servlet in Jetty (started as PdfgServletTest starts it): the page
 * is rendered in-process and only the resources the rules allow are fetched.
 */
class PdfreactorServletTest {

	@Test
	void convertRendersThePageAndSkipsDeniedResources() throws Exception {
		// Counts fetches from the page's own server other than the page itself.
		AtomicInteger allowedFetches = new AtomicInteger();
		AtomicInteger deniedFetches = new AtomicInteger();
		// Another port means another origin than the page's; any request here counts as a denied
		// fetch.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", ex -> {
			deniedFetches.incrementAndGet();
			// -1 sends no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		other.start();
		// logo.png resolves against the page's server; secret.png names the other server outright.
		String page = "<html><body><h1>Reactor invoice 4711</h1><img src='logo.png'>"
				+ "<img src='http://127.0.0.1:" + other.getAddress().getPort() + "/secret.png'></body></html>";
		HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.setExecutor(Executors.newCachedThreadPool());
		// Every path answers with the same HTML, the logo included; only the counts matter.
		pages.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/slow.html")) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			} else if (!path.equals("/page.html")) {
				// Counts paths other than the page and /slow.html, so 1 means logo.png was fetched
				// exactly once.
				allowedFetches.incrementAndGet();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		pages.start();
		String pageUrl = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
		// the session file lives in Resources/bin
		Files.createDirectories(PdfgServletTest.root.resolve("Resources/bin"));
		Server jetty = PdfgServletTest.startService(null);
		try {
			String url = jetty.getURI().toString();
			// A fresh key pair, registered under engine pdfreactor.
			String token = PdfgClient.authToken("cf-reactor", PdfgClient.register(url, "cf-reactor", "pdfreactor",
					KeyPairGenerator.getInstance("RSA").generateKeyPair()));
			HttpResponse<byte[]> r = PdfgClient.convert(url, "cf-reactor", "pdfreactor", token,
					PdfgClient.conversionRequest(pageUrl + "page.html"));
			String pdf = new String(r.body(), StandardCharsets.ISO_8859_1);
			assertEquals(200, r.statusCode(), pdf);
			assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElse(""));
			assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Reactor invoice 4711) Tj"), pdf);
			// The relative image was fetched once and the other server was never reached.
			assertEquals(1, allowedFetches.get());
			assertEquals(0, deniedFetches.get());

			// a render that outlasts its timeout is reported, and the service takes the next one
			Map<String, String> slow = new java.util.HashMap<>(Map.of("action", "convert", "serverid", "cf-reactor",
					"engine", "pdfreactor", "authtoken", token, "ConversionTimeout", "1",
					"conversionrequest", PdfgClient.conversionRequest(pageUrl + "slow.html")));
			// Sent through post because convert has no place for the ConversionTimeout field.
			r = PdfgClient.post(url, slow);
			assertEquals(500, r.statusCode());
			assertTrue(new String(r.body(), StandardCharsets.ISO_8859_1).contains(ErrorMessages.conversionTimeoutExceeded));
			// The same service must take this request after the timed-out one.
			r = PdfgClient.convert(url, "cf-reactor", "pdfreactor", token, PdfgClient.conversionRequest(pageUrl + "page.html"));
			assertEquals(200, r.statusCode());
		} finally {
			// Stops all three servers even when an assertion fails.
			jetty.stop();
			pages.stop(0);
			other.stop(0);
		}
	}
}
