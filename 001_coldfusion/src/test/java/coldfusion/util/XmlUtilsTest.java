/*
 * Tests XmlUtils by loading, editing, saving and reloading a DOM document and querying it through
 * the XPath factory. It checks that each parser factory rejects a DOCTYPE that carries an external
 * entity or a nested entity expansion. It also covers the helpers that resolve stylesheet paths
 * against a base, take the last part of a system id and shorten text for messages. Files go to a
 * temporary directory for each test.
 */
package coldfusion.util;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.xml.XmlNodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;

import org.jdom.JDOMException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** Secure XML documents, nodes and parser factories. */
class XmlUtilsTest {

    @TempDir
    Path dir;

    @Test
    void documentsNodesAndSaving() throws Exception {
        // The file starts with a, an empty b, and no c.
        File file = dir.resolve("doc.xml").toFile();
        Files.write(file.toPath(), "<root><a>one</a><b/></root>".getBytes(StandardCharsets.UTF_8));
        Document doc = XmlUtils.getDocument(file.getPath());
        Element root = doc.getDocumentElement();
        // addNode appends an empty c, addTextNode puts d holding "two" inside it, and setText
        // replaces a's text with "uno". The reload below proves all three were saved.
        Element c = XmlUtils.addNode(root, "c");
        XmlUtils.addTextNode(c, "d", "two");
        XmlUtils.setText((Element) root.getFirstChild(), "uno");
        XmlUtils.saveDocument(doc, file);

        Document again = XmlUtils.getDocument(file);
        Element r = again.getDocumentElement();
        assertEquals("uno", XmlUtils.getTagValue("a", r));
        assertEquals("two", XmlUtils.getTagValue("d", r));
        assertTrue(XmlUtils.serialize(r, XmlUtils.createDefaultFormat(), true).contains("<d>two</d>"));
        // Serializing the text node inside a gives an empty string, not its text.
        assertEquals("", XmlUtils.serialize(r.getFirstChild().getFirstChild(), XmlUtils.createDefaultFormat(), true));
        // The three children counted are a, b and c.
        assertEquals(3.0, XmlUtils.getSecureXPathFactory().newXPath().evaluate("count(/root/*)", again,
                javax.xml.xpath.XPathConstants.NUMBER));

        // hasChild counts element children of the first node only; deleteAt is 1-based.
        XmlNodeList list = new XmlNodeList(Arrays.<Node>asList(r));
        assertTrue(XmlUtils.hasChild(list));
        assertTrue(XmlUtils.hasChild(list, "c"));
        assertFalse(XmlUtils.hasChild(list, "a"));
        // a has only a text child and no element children.
        assertFalse(XmlUtils.hasChild(new XmlNodeList(Arrays.<Node>asList(r.getFirstChild()))));
        assertFalse(XmlUtils.hasChild(null));
        XmlNodeList children = new XmlNodeList(Arrays.asList(r.getElementsByTagName("a").item(0),
                r.getElementsByTagName("c").item(0)));
        // Removes a from the document and from the list, leaving only c.
        XmlUtils.deleteAt(children, 1);
        assertEquals(0, r.getElementsByTagName("a").getLength());
        assertEquals("<c><d>two</d></c>", children.toString().replaceAll("\\s", ""));
    }

    /**
     * Declares an external entity that points at a local file and uses it in the body.
     */
    private static final String XXE = "<!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><r>&x;</r>";
    /**
     * Each entity repeats the previous one ten times, so f expands to 10^5 copies of a's ten
     * characters, one million characters in all.
     */
    private static final String BOMB = "<!DOCTYPE r [<!ENTITY a \"aaaaaaaaaa\"><!ENTITY b \"&a;&a;&a;&a;&a;&a;&a;&a;&a;&a;\">"
            + "<!ENTITY c \"&b;&b;&b;&b;&b;&b;&b;&b;&b;&b;\"><!ENTITY d \"&c;&c;&c;&c;&c;&c;&c;&c;&c;&c;\">"
            + "<!ENTITY e \"&d;&d;&d;&d;&d;&d;&d;&d;&d;&d;\"><!ENTITY f \"&e;&e;&e;&e;&e;&e;&e;&e;&e;&e;\">]><r>&f;</r>";

    @Test
    void factoriesRefuseDoctypeEntitiesAndBombs() throws Exception {
        // Each string is tried on all five factories: the DOM builder, the SAX parser, the JDOM
        // builder, the DOM parser and the StAX reader. The StAX reader is drained because it
        // reports errors only as it reads.
        for (String xml : new String[] {XXE, BOMB}) {
            assertThrows(SAXParseException.class, () -> XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))), xml);
            assertThrows(SAXParseException.class, () -> XmlUtils.getSecureSAXFactory().newSAXParser()
                    .parse(new InputSource(new StringReader(xml)), new DefaultHandler()), xml);
            assertThrows(JDOMException.class, () -> XmlUtils.createSecureSAXBuilder().build(new StringReader(xml)), xml);
            assertThrows(SAXParseException.class, () -> XmlUtils.createSecureDomParser().parse(new InputSource(new StringReader(xml))), xml);
            assertThrows(XMLStreamException.class, () -> {
                XMLStreamReader reader = XmlUtils.getSecureXMLInputFactory()
                        .createXMLStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
                while (reader.hasNext())
                    reader.next();
            }, xml);
        }
        // With the DOCTYPE allowed, the external entity stays unread and the bomb hits the expansion limit.
        Document doc = XmlUtils.createSecureDocumentBuilderFactory(false).newDocumentBuilder()
                .parse(new InputSource(new StringReader(XXE)));
        assertEquals("", doc.getDocumentElement().getTextContent());
        assertThrows(SAXParseException.class, () -> XmlUtils.createSecureDocumentBuilderFactory(false).newDocumentBuilder()
                .parse(new InputSource(new StringReader(BOMB))));
        // A missing file surfaces as FileNotFoundException rather than as a parse error.
        assertThrows(FileNotFoundException.class, () -> XmlUtils.getDocument(dir.resolve("missing.xml").toString()));
    }

    @Test
    void resolvingAndEchoRules() throws Exception {
        String base = "file:/app/xsl/main.xsl";
        // Backslashes in the href become slashes, and the href resolves against the base's folder.
        // A base with no scheme is treated as a file path.
        assertEquals("file:/app/xsl/inc/a.xsl", XmlUtils.resolveAgainstBase("inc\\a.xsl", base));
        assertEquals("file:/app/xsl/inc/a.xsl", XmlUtils.resolveAgainstBase("inc/a.xsl", "/app/xsl/main.xsl"));
        // Relative .. segments are also resolved against http bases.
        assertEquals("http://h/lib/b.xsl", XmlUtils.resolveAgainstBase("../lib/b.xsl", "http://h/xsl/main.xsl"));
        // A null href returns the base unchanged, and a blank base makes the href resolve against
        // the working directory.
        assertEquals(base, XmlUtils.resolveAgainstBase(null, base));
        assertEquals(Paths.get("").toAbsolutePath().toUri().resolve("x.xsl").toString(),
                XmlUtils.resolveAgainstBase("x.xsl", " "));
        // Drive-letter and UNC paths ignore the base and become URIs through Paths, as the running
        // platform reads them.
        for (String win : new String[] {"C:\\x\\a.xsl", "C:/x/a.xsl", "\\\\host\\share\\a.xsl"})
            assertEquals(Paths.get(win).toUri().toString(), XmlUtils.resolveAgainstBase(win, "http://h/xsl/"));
        // A base with an unknown scheme fails with TransformerException.
        assertThrows(TransformerException.class, () -> XmlUtils.resolveAgainstBase("a.xsl", "nosuchscheme:x"));

        // Splits at the last / or \ that is not the final character, so a trailing slash stays
        // with the last name. Empty input stays empty and null stays null.
        assertEquals("c.dtd", XmlUtils.systemIdBaseName("a/b/c.dtd"));
        assertEquals("b/", XmlUtils.systemIdBaseName("a/b/"));
        assertEquals("y.dtd", XmlUtils.systemIdBaseName("C:\\x\\y.dtd"));
        assertEquals("", XmlUtils.systemIdBaseName(""));
        assertNull(XmlUtils.systemIdBaseName(null));

        // safeEcho writes null as "<null>", replaces a newline with ?, and cuts text longer than
        // 200 characters to 200 followed by "...".
        assertEquals("<null>", XmlUtils.safeEcho(null));
        assertEquals("a?b", XmlUtils.safeEcho("a\nb"));
        // Builds 250 NUL characters and turns them into x's.
        String longText = new String(new char[250]).replace('\0', 'x');
        assertEquals(longText.substring(0, 200) + "...", XmlUtils.safeEcho(longText));
    }
}
