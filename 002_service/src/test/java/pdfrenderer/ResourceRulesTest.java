package pdfrenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import coldfusion.pdf.service.CFPdfUrlSecurityManager;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of CFPdfUrlSecurityManager.buildResourceRules as the renderer stand-in follows them
 * (mapped as PdfreactorService maps them).
 */
class ResourceRulesTest {

	private static HtmlPdfRenderer renderer(CFPdfUrlSecurityManager manager, String sourceUrl,
			CFPdfUrlSecurityManager.CallingServerInfo caller) {
		List<AccessRule> rules = new ArrayList<>();
		for (Object o : manager.buildResourceRules(sourceUrl, caller)) {
			CFPdfUrlSecurityManager.ResourceRule r = (CFPdfUrlSecurityManager.ResourceRule) o;
			rules.add(new AccessRule(r.allow, r.scheme, r.host, r.port, r.path, r.pathSensitive));
		}
		return new HtmlPdfRenderer(rules, 1000);
	}

	private static void check(HtmlPdfRenderer renderer, boolean allowed, String... urls) {
		for (String url : urls) {
			assertEquals(allowed, renderer.isAllowed(URI.create(url).normalize()), url);
		}
	}

	@Test
	void callingServerOriginIsAllowedButMetadataAndTheServicePortAreDenied() throws Exception {
		// the service listens on 8500; the calling server's page on 8600 was accepted
		CFPdfUrlSecurityManager.CallingServerInfo caller = new CFPdfUrlSecurityManager.CallingServerInfo(
				InetAddress.getByName("127.0.0.1"), 8500).withAcceptedOrigin("http://127.0.0.1:8600/page.html",
						CFPdfUrlSecurityManager.Acceptance.CALLING_SERVER);
		// an allowedHosts entry does not open the metadata address
		HtmlPdfRenderer r = renderer(new CFPdfUrlSecurityManager("http,https", "169.254.169.254", null),
				"http://127.0.0.1:8600/page.html", caller);
		check(r, true, "http://127.0.0.1:8600/img/a.png", "http://localhost:8600/b.css", "https://127.0.0.1:8600/c");
		check(r, false, "http://169.254.169.254/latest/meta-data", "https://169.254.169.254:8443/",
				"http://100.100.100.200/", "http://[fd00:ec2::254]/", "http://127.0.0.1:8500/verify",
				"http://localhost:8500/", "http://127.9.9.9:8500/", "http://127.0.0.1:8601/",
				"http://example.org/", "http://127.0.0.1:8600/a/%2e%2e/x", "ftp://127.0.0.1:8600/");
	}

	@Test
	void sourceFileIsAllowedButAnotherConversionsTemporaryFileIsDenied(@TempDir Path dir) throws Exception {
		Path tmp = dir.resolve("CFPDFServiceFileServlet/_cf_pdf");
		String allowAll = dir.toAbsolutePath() + "/**";
		HtmlPdfRenderer r = renderer(new CFPdfUrlSecurityManager("http,https,file", null, allowAll),
				"file://" + tmp.resolve("PDFFILE_123.html"), null);
		check(r, true, tmp.resolve("PDFFILE_123.html").toUri().toString(), dir.resolve("img/a.png").toUri().toString());
		check(r, false, tmp.resolve("PDFFILE_456.html").toUri().toString(), "file:///etc/passwd");

		// a plain SourceURL file opens its folder; without the file scheme only the file itself
		Path page = dir.resolve("docs/page.html");
		r = renderer(new CFPdfUrlSecurityManager("http,https,file", null, null), "file://" + page, null);
		check(r, true, page.toUri().toString(), dir.resolve("docs/img/a.png").toUri().toString());
		check(r, false, dir.resolve("other.png").toUri().toString(), page.toUri() + "/../../other.png");
		r = renderer(new CFPdfUrlSecurityManager("http,https", null, null), "file://" + page, null);
		check(r, true, page.toUri().toString());
		check(r, false, dir.resolve("docs/img/a.png").toUri().toString());
	}

	@Test
	void deniedHostsComeBeforeAllowedHostsAndRangesAreExpanded() {
		HtmlPdfRenderer r = renderer(new CFPdfUrlSecurityManager("http,https",
				"intranet.example.com, http://docs.example.com/pub, http://10.1.2.0/24",
				"intranet.example.com, http://10.1.2.128/25", null), null, null);
		check(r, true, "http://docs.example.com/pub", "http://docs.example.com/pub/a/b.png", "http://docs.example.com:80/pub/x",
				"http://10.1.2.7/x", "http://10.1.2.127:8080/");
		check(r, false, "http://intranet.example.com/", "https://intranet.example.com/a", "https://docs.example.com/pub", "http://docs.example.com/private",
				"http://docs.example.com:8080/pub/x", "http://10.1.2.200/", "http://10.1.3.7/", "file:///etc/passwd");
	}
}
