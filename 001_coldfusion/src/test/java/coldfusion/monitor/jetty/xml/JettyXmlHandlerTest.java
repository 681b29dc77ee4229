/*
 * Checks how JettyXmlHandler reads and rewrites the connector port of a Jetty configure file in a
 * temporary directory, and how it repairs the DOCTYPE. jettyFile wraps a connector fragment in a
 * minimal configure document. getInstance keeps the first handler it makes, so fresh calls the
 * private File constructor by reflection to read another or a rewritten file. fresh also unwraps
 * InvocationTargetException so that assertThrows sees the handler's own exception type.
 */
package coldfusion.monitor.jetty.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connector port of a jetty XML file. */
class JettyXmlHandlerTest {

    /**
     * This DOCTYPE is SYSTEM-only; loading the handler rewrites it on disk with the Jetty public
     * identifier.
     */
    private static final String SYSTEM_DOCTYPE = "<!DOCTYPE Configure SYSTEM \"configure_9_3.dtd\">";

    @TempDir
    Path dir;

    private File jettyFile(String name, String connector) throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n" + SYSTEM_DOCTYPE + "\n<Configure id=\"Server\" class=\"org.eclipse.jetty.server.Server\">"
                + "<Call name=\"addConnector\"><Arg>" + connector + "</Arg></Call></Configure>";
        // The text is pure ASCII, so ISO-8859-1 and UTF-8 give the same bytes, and the later
        // readString in UTF-8 is sound.
        return Files.write(dir.resolve(name), xml.getBytes(StandardCharsets.ISO_8859_1)).toFile();
    }

    /** A handler on another file: getInstance keeps the first one. */
    private static JettyXmlHandler fresh(File file) throws Throwable {
        Constructor<JettyXmlHandler> c = JettyXmlHandler.class.getDeclaredConstructor(File.class);
        c.setAccessible(true);
        try {
            return c.newInstance(file);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    void readsRepairsAndRewritesThePort() throws Throwable {
        File file = jettyFile("jetty.xml", "<New class=\"org.eclipse.jetty.server.ServerConnector\">"
                + "<Set name=\"host\">127.0.0.1</Set><Set name=\"port\">8500</Set></New>");
        JettyXmlHandler handler = JettyXmlHandler.getInstance(file);
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
                .contains("<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"configure_9_3.dtd\">"));
        assertEquals("8500", handler.getPortValue());
        assertEquals("http", handler.getProtocol());
        // The new port reaches the file through saveConfigurations, as a fresh handler reading the
        // file back shows.
        handler.updatePort("8600");
        handler.saveConfigurations();
        // the rewritten file keeps the repaired DOCTYPE
        assertTrue(Files.readString(file.toPath()).contains("PUBLIC \"-//Jetty//Configure//EN\""));
        assertEquals("8600", fresh(file).getPortValue());
        // getInstance given another path still returns the first handler.
        assertSame(handler, JettyXmlHandler.getInstance(dir.toFile()));
    }

    @Test
    void missingPortOrFileThrows() throws Throwable {
        // An SSL connector class reports https even with no port set. Port reads and updates then
        // throw JettyXMLException, and so does opening a missing file.
        JettyXmlHandler ssl = fresh(jettyFile("ssl.xml", "<New class=\"org.eclipse.jetty.server.ssl.SslSelectChannelConnector\">"
                + "<Set name=\"host\">127.0.0.1</Set></New>"));
        assertEquals("https", ssl.getProtocol());
        assertThrows(JettyXmlHandler.JettyXMLException.class, ssl::getPortValue);
        assertThrows(JettyXmlHandler.JettyXMLException.class, () -> ssl.updatePort("1"));
        assertThrows(JettyXmlHandler.JettyXMLException.class, () -> fresh(dir.resolve("none.xml").toFile()));
    }

    @Test
    void doctypeRepairRule() {
        // The repair tolerates extra spaces and a line break inside the declaration and returns
        // the whole rewritten text. It returns null when there is nothing to repair: either the
        // public id is already present or the DTD is not configure_9_3.dtd.
        assertEquals("<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"configure_9_3.dtd\"><a/>",
                JettyXmlHandler.withJettyPublicId("<!DOCTYPE  Configure\n SYSTEM \"configure_9_3.dtd\" ><a/>"));
        assertNull(JettyXmlHandler.withJettyPublicId(
                "<!DOCTYPE Configure PUBLIC \"-//Jetty//Configure//EN\" \"configure_9_3.dtd\"><a/>"));
        assertNull(JettyXmlHandler.withJettyPublicId("<!DOCTYPE Configure SYSTEM \"other.dtd\"><a/>"));
    }
}
