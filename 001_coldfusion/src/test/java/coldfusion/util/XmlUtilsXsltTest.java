/*
 * Checks that XSLT run through XmlUtils, either on a Saxon s9api processor or a JAXP
 * TransformerFactory, refuses doc(), unparsed-text(), collection(), environment-variable() and
 * xsl:result-document until the matching system property is "true", and that stylesheet parsing
 * guards DOCTYPEs, external entities and xsl:import. Each test wraps a body with sheet and runs it
 * over XML through run or runJaxp. Files go into a JUnit temporary folder.
 * assertBlockedUntilAllowed sets a JVM-wide property and clears it in a finally block, so later
 * tests see it unset.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.Xslt30Transformer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import coldfusion.util.XmlUtils.StylesheetParseOptions;

/** Secure XSLT through XmlUtils and SaxonHardening. */
class XmlUtilsXsltTest {

    /**
     * Input of every transform; /r/a selects "one", which the tests look for as <out>one</out>.
     */
    private static final String XML = "<r><a>one</a></r>";

    /**
     * JUnit injects a fresh folder per test; the data, text and output files live here, and
     * collection() lists it.
     */
    @TempDir
    Path dir;

    /**
     * A single root template emitting <out>body</out>, so an empty body serializes as <out/>.
     */
    private static String sheet(String body) {
        return "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template match='/'><out>" + body + "</out></xsl:template></xsl:stylesheet>";
    }

    /**
     * The factory compiles xsl, so its own URI resolver governs xsl:import; the resolver set below
     * only applies while transforming.
     */
    private static String runJaxp(TransformerFactory factory, Source xsl) throws Exception {
        StringWriter out = new StringWriter();
        Transformer t = factory.newTransformer(xsl);
        // As callers do: doc() is refused by the transformer's resolver unless it is allowed.
        URIResolver deny = XmlUtils.newDocFunctionDenyResolverOrNull();
        // Only a non-null resolver replaces the one the transformer took from its factory.
        if (deny != null)
            t.setURIResolver(deny);
        t.transform(new StreamSource(new StringReader(XML)), new StreamResult(out));
        return out.toString();
    }

    /**
     * jaxp true uses the secure JAXP factory plus the stylesheet resolver; false uses the hardened
     * Saxon processor, where only the hardening decides.
     */
    private static String run(boolean jaxp, String body) throws Exception {
        if (jaxp) {
            TransformerFactory factory = XmlUtils.getSecureTransformerFactory();
            // serverDefaults refuses external entities, as parseOptionDefaults asserts.
            factory.setURIResolver(XmlUtils.secureStylesheetResolver(null, StylesheetParseOptions.serverDefaults()));
            return runJaxp(factory, new StreamSource(new StringReader(sheet(body))));
        }
        Processor p = XmlUtils.getSecureProcessor();
        // Compile errors and dynamic errors both surface as exceptions, which assertThrows accepts
        // alike.
        Xslt30Transformer t = p.newXsltCompiler().compile(new StreamSource(new StringReader(sheet(body)))).load30();
        StringWriter out = new StringWriter();
        t.transform(new StreamSource(new StringReader(XML)), p.newSerializer(out));
        return out.toString();
    }

    /**
     * call holds the property name, the stylesheet body and an expected output fragment. The first
     * run must fail with a message naming the property; with the property set, the run must
     * produce the fragment.
     */
    private static void assertBlockedUntilAllowed(boolean jaxp, String[] call) throws Exception {
        Exception e = assertThrows(Exception.class, () -> run(jaxp, call[1]), call[0]);
        assertTrue(String.valueOf(e.getMessage()).contains(call[0]), e.toString());
        // A system property is global to the JVM, hence the finally that clears it even when the
        // assertion fails.
        System.setProperty(call[0], "true");
        try {
            assertTrue(run(jaxp, call[1]).contains(call[2]), call[0]);
        } finally {
            System.clearProperty(call[0]);
        }
    }

    @Test
    void transformsRunAndOutsideAccessIsBlockedUntilAllowed() throws Exception {
        // Targets of the doc() and unparsed-text() rows, reached by file: URIs.
        Path data = Files.write(dir.resolve("data.xml"), XML.getBytes(StandardCharsets.UTF_8));
        Path text = Files.write(dir.resolve("t.txt"), "text".getBytes(StandardCharsets.UTF_8));
        // The collection row expects only "<out>" because the count depends on the folder's
        // contents; the PATH row expects the real value of the variable.
        String[][] calls = {
            {XmlUtils.ALLOW_DOC_FUNCTION_PROP, "<xsl:value-of select=\"doc('" + data.toUri() + "')/r/a\"/>", "<out>one</out>"},
            {XmlUtils.ALLOW_UNPARSED_TEXT_PROP, "<xsl:value-of select=\"unparsed-text('" + text.toUri() + "')\"/>", "<out>text</out>"},
            {XmlUtils.ALLOW_COLLECTION_PROP, "<xsl:value-of select=\"count(collection('" + dir.toUri() + "'))\"/>", "<out>"},
            {XmlUtils.ALLOW_ENV_VAR_PROP, "<xsl:value-of select=\"environment-variable('PATH')\"/>", "<out>" + System.getenv("PATH") + "</out>"},
            {XmlUtils.ALLOW_RESULT_DOCUMENT_PROP, "<xsl:result-document href='" + dir.resolve("o.xml").toUri() + "'><x/></xsl:result-document>", "<out/>"},
        };
        // The processor: the hardening alone decides, call by call.
        assertTrue(run(false, "<xsl:value-of select='/r/a'/>").contains("<out>one</out>"));
        // On the processor every row must first fail, then pass once allowed.
        for (String[] call : calls)
            assertBlockedUntilAllowed(false, call);
        // The allowed xsl:result-document really wrote o.xml, so the allowed run reached the file
        // system.
        assertTrue(Files.exists(dir.resolve("o.xml")));
        // The JAXP factory: doc() and unparsed-text() follow their properties; its own secure
        // processing and ACCESS_EXTERNAL_STYLESHEET refuse file: collections, environment variables
        // and xsl:result-document whatever the properties say.
        assertTrue(run(true, "<xsl:value-of select='/r/a'/>").contains("<out>one</out>"));
        // Only doc() and unparsed-text() follow their properties under JAXP.
        assertBlockedUntilAllowed(true, calls[0]);
        assertBlockedUntilAllowed(true, calls[1]);
        assertThrows(Exception.class, () -> run(true, calls[2][1]));
        // environment-variable() does not throw here; it yields nothing, so the output ends in an
        // empty <out/>.
        assertTrue(run(true, calls[3][1]).endsWith("<out/>"));
        assertThrows(Exception.class, () -> run(true, calls[4][1]));
        // The stylesheet parser itself refuses a DOCTYPE.
        Exception e = assertThrows(Exception.class, () -> runJaxp(XmlUtils.getSecureTransformerFactory(),
                new StreamSource(new StringReader("<!DOCTYPE x [<!ENTITY e 'v'>]>" + sheet("&e;")))));
        // No resolver or secure source is involved, so the refusal comes from the factory's
        // stylesheet parser alone.
        assertTrue(String.valueOf(e.getMessage()).contains("DOCTYPE"), e.toString());
    }

    @Test
    void stylesheetEntityGuardAndResolver() throws Exception {
        // SECRET can reach the output only by expanding the external entity declared below.
        Path secret = Files.write(dir.resolve("secret.txt"), "SECRET".getBytes(StandardCharsets.UTF_8));
        String external = "<!DOCTYPE xsl:stylesheet [<!ENTITY s SYSTEM '" + secret.toUri() + "'>]>" + sheet("&s;");
        TransformerFactory factory = XmlUtils.getSecureTransformerFactory();
        // With external entities off, the failure names the entity, here s.
        Exception e = assertThrows(Exception.class, () -> runJaxp(factory, XmlUtils.toSecureStylesheetSource(
                new StreamSource(new StringReader(external)), StylesheetParseOptions.of(false))));
        assertTrue(String.valueOf(e.getMessage()).contains("external entity s"), e.toString());
        // With of(true) the same entity is read and SECRET appears in the output.
        assertTrue(runJaxp(factory, XmlUtils.toSecureStylesheetSource(new StreamSource(new StringReader(external)),
                StylesheetParseOptions.of(true))).contains("SECRET"));
        // A DTD that is not bundled is read as empty, and using its entities names it.
        String unbundled = "<!DOCTYPE xsl:stylesheet SYSTEM 'http://127.0.0.1:1/evil.dtd'>" + sheet("&x;");
        // The DTD is not in the bundle, so it reads as empty, x stays undeclared and the message
        // names x.
        e = assertThrows(Exception.class, () -> runJaxp(factory, XmlUtils.toSecureStylesheetSource(
                new StreamSource(new StringReader(unbundled)), StylesheetParseOptions.of(false))));
        assertTrue(String.valueOf(e.getMessage()).contains("external entity x"), e.toString());
        // A well-known DTD comes from the bundle, entities and all.
        String bundled = "<!DOCTYPE xsl:stylesheet PUBLIC '-//W3C//DTD XHTML 1.0 Strict//EN' "
                + "'http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd'>" + sheet("caf&eacute;");
        // The bundled XHTML DTD declares eacute, so caf&eacute; becomes "café" with no network
        // access.
        assertTrue(runJaxp(factory, XmlUtils.toSecureStylesheetSource(new StreamSource(new StringReader(bundled)),
                StylesheetParseOptions.of(false))).contains("caf\u00e9"));
        // An unknown system id gets null from the bundle, and a null source gives null.
        assertNull(SaxonHardening.resolveBundledEntity(null, "http://127.0.0.1/x.dtd"));
        assertNull(XmlUtils.toSecureStylesheetSource(null, StylesheetParseOptions.of(false)));

        // Imports resolve against the base, and what the delegate returns is guarded too.
        Files.createDirectories(dir.resolve("inc"));
        // Written to inc/ so that href='inc/b.xsl' resolves only against the base of main.xsl.
        Files.write(dir.resolve("inc/b.xsl"), ("<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:template name='b'>imported</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
        String main = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:import href='inc/b.xsl'/>"
                + "<xsl:template match='/'><out><xsl:call-template name='b'/></out></xsl:template></xsl:stylesheet>";
        // The system id supplies the base URI; without it the relative import has nothing to
        // resolve against.
        String mainId = dir.resolve("main.xsl").toUri().toString();
        TransformerFactory importing = XmlUtils.getSecureTransformerFactory();
        importing.setURIResolver(XmlUtils.secureStylesheetResolver(null, StylesheetParseOptions.of(false)));
        assertTrue(runJaxp(importing, new StreamSource(new StringReader(main), mainId)).contains("imported"));
        // The delegate returns the stylesheet with entity s; the wrapper must still return a
        // guarded SAXSource, and using it for the import then fails on s.
        Source wrapped = XmlUtils.secureStylesheetResolver((href, base) -> new StreamSource(new StringReader(external), href),
                StylesheetParseOptions.of(false)).resolve(dir.resolve("x.xsl").toUri().toString(), mainId);
        assertTrue(wrapped instanceof SAXSource);
        importing.setURIResolver((href, base) -> wrapped);
        e = assertThrows(Exception.class, () -> runJaxp(importing, new StreamSource(new StringReader(main), mainId)));
        assertTrue(String.valueOf(e.getMessage()).contains("external entity s"), e.toString());
    }

    @Test
    void parseOptionDefaults() {
        // Null or non-numeric text gives 0.
        assertEquals(0, XmlUtils.parseStylesheetEntityExpansionLimit(null));
        assertEquals(0, XmlUtils.parseStylesheetEntityExpansionLimit("many"));
        assertEquals(12, XmlUtils.parseStylesheetEntityExpansionLimit("12"));
        // Limits of zero or below fall back to 64000 and 5000000; positive ones are kept as given.
        StylesheetParseOptions defaults = new StylesheetParseOptions(false, -5, 0);
        assertEquals(64000, defaults.entityExpansionLimit());
        assertEquals(5000000, defaults.totalEntitySizeLimit());
        StylesheetParseOptions set = new StylesheetParseOptions(true, 10, 20);
        assertEquals(10, set.entityExpansionLimit());
        assertEquals(20, set.totalEntitySizeLimit());
        assertFalse(StylesheetParseOptions.serverDefaults().allowExternalEntities());
    }
}
