/*
 * Checks CFPdfUrlSecurityManager.checkUrl on its own and the policy
 * ConversionUtils.resolveSecurityPolicy builds from a conversion request. The manager is built
 * from a scheme list, a host allow list, a host deny list and file path entries split by ';' where
 * '!' marks a denying entry. The refused helper asserts that a URL is rejected with 400 and
 * returns the description, so each case can check which rule applied.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.service.CFPdfUrlSecurityManager.Acceptance;
import coldfusion.pdf.service.CFPdfUrlSecurityManager.CallingServerInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UrlPolicyTest {
	/**
	 * A caller on the loopback address whose port 8500 is the one treated as the PDF service
	 * itself.
	 */
	static final CallingServerInfo caller = new CallingServerInfo(InetAddress.getLoopbackAddress(), 8500);

	/**
	 * assertThrows runs the check and fails the test if nothing is thrown.
	 */
	static String refused(CFPdfUrlSecurityManager m, String url, CallingServerInfo c) {
		PDFConversionException e = assertThrows(PDFConversionException.class, () -> m.checkUrl(url, "SourceURL", c));
		assertEquals(400, e.getErrorCode());
		return e.getDescription();
	}

	@Test
	void checkUrlRules(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("secret"));
		Files.writeString(dir.resolve("a.html"), "a");
		Files.writeString(dir.resolve("secret/b.html"), "b");
		CFPdfUrlSecurityManager m = new CFPdfUrlSecurityManager("http,https,file,jar", "10.1.2.3,169.254.169.254",
				"localhost", "!" + dir + "/secret/*.html;" + dir + "/**");

		assertTrue(refused(m, "ftp://127.0.0.1/a", caller).contains("scheme"));
		// Refused for its scheme even though jar is in the scheme list.
		assertTrue(refused(m, "jar:file:/x.jar!/a", caller).contains("scheme"));
		assertTrue(refused(m, "a.html", caller).contains("not an absolute URL"));
		// An empty URL is not an error; it yields EMPTY.
		assertEquals(Acceptance.EMPTY, m.checkUrl("", "SourceURL", caller));

		// calling server on this machine: accepted only for that caller and not on the service's port
		assertEquals(Acceptance.CALLING_SERVER, m.checkUrl("http://127.0.0.1:9000/a", "SourceURL", caller));
		// Without caller info the same URL is refused.
		assertTrue(refused(m, "http://127.0.0.1:9000/a", null).contains("not permitted"));
		// The caller's own port 8500 is refused as the service itself.
		assertTrue(refused(m, "http://127.0.0.1:8500/a", caller).contains("PDF service itself"));
		// localhost is refused by deniedHosts even though it is the same machine.
		assertTrue(refused(m, "http://localhost:9000/a", caller).contains("deniedHosts"));

		// private addresses only through allowedHosts; metadata addresses never
		assertEquals(Acceptance.ALLOWED_HOST, m.checkUrl("http://10.1.2.3/a", "SourceURL", caller));
		assertTrue(refused(m, "http://10.1.2.4/a", caller).contains("not permitted"));
		// Refused as a metadata address even though the allow list names it.
		assertTrue(refused(m, "http://169.254.169.254/latest", caller).contains("metadata"));

		// allowedFilePaths: the first matching entry decides
		assertEquals(Acceptance.LOCAL_FILE, m.checkUrl(dir.resolve("a.html").toUri().toString(), "SourceURL", caller));
		// secret/b.html matches the '!' entry first, so the later allowing entry never applies.
		assertTrue(refused(m, dir.resolve("secret/b.html").toUri().toString(), caller).contains("not permitted"));
		// A path the rules allow is still refused when the file does not exist.
		assertTrue(refused(m, dir.resolve("none.html").toUri().toString(), caller).contains("does not exist"));
		// A file outside dir matches no entry and is refused.
		assertTrue(refused(m, "file:///etc/hostname", caller).contains("not permitted"));
	}

	@Test
	void resolveSecurityPolicy() throws Exception {
		PdfgConfig config = PdfgConfig.getInstance();
		String destFile = "<PDFConversion><PDFOperation name='Convert'><setting name='destfile' value='/tmp/x.pdf'/>"
				+ "</PDFOperation></PDFConversion>";
		// a Setting is found whatever its attributes' order and its tag's case
		String sourceUrl = "<PDFConversion><PDFOperation name='Convert'><Setting id='s' name='SourceURL' value='ftp://127.0.0.1/a'/>"
				+ "</PDFOperation></PDFConversion>";
		// Refused with 400: a lowercase destfile setting, text that is not XML, an ftp SourceURL
		// whose id attribute comes first, and the same with a lowercase tag.
		for (String request : new String[] {destFile, "not xml", sourceUrl, sourceUrl.replace("Setting", "setting")}) {
			PDFConversionException e = assertThrows(PDFConversionException.class,
					() -> ConversionUtils.resolveSecurityPolicy(request, config, caller));
			assertEquals(400, e.getErrorCode());
		}
		// The SourceURL gives one origin and its port 9000; the relative BaseURL adds no origin.
		CallingServerInfo policy = ConversionUtils.resolveSecurityPolicy(
				"<PDFConversion><PDFOperation name='Convert'><Setting name='SourceURL' value='http://127.0.0.1:9000/a'/>"
						+ "<Setting name='BaseURL' value='images/'/></PDFOperation></PDFConversion>", config, caller);
		assertEquals(1, policy.getOrigins().size());
		assertTrue(policy.getOrigins().contains("http://127.0.0.1:9000") && policy.getPorts().contains(9000));
		// the request is read as the characters it holds, whatever encoding its declaration names
		assertEquals(1, ConversionUtils.resolveSecurityPolicy("<?xml version='1.0' encoding='US-ASCII'?><PDFConversion>"
				+ "<PDFOperation name='Convert'><Setting name='Title' value='Gr\u00fc\u00dfe'/><Setting name='SourceURL' "
				+ "value='http://127.0.0.1:9000/a'/></PDFOperation></PDFConversion>", config, caller).getOrigins().size());
		// An absolute BaseURL on an unlisted private address makes the whole request fail.
		assertThrows(PDFConversionException.class, () -> ConversionUtils.resolveSecurityPolicy(
				"<PDFConversion><PDFOperation name='Convert'><Setting name='SourceURL' value='http://127.0.0.1:9000/a'/>"
						+ "<Setting name='BaseURL' value='http://10.9.9.9/'/></PDFOperation></PDFConversion>", config, caller));
	}
}
