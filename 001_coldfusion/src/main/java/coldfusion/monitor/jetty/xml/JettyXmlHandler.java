/*
 * Loads a Jetty XML configuration file into a DOM once per JVM, reads the connector's port and
 * protocol from it, and writes port changes back to the same file. Loading first rewrites a
 * SYSTEM-only Configure DOCTYPE in the file so it carries the Jetty public identifier, then parses
 * the file. Saving runs an identity transform that emits that DOCTYPE again. Port and protocol
 * lookups scan all elements for a "New" element whose class attribute ends with "connector",
 * ignoring case. File reads and writes run inside a privileged action when a security manager is
 * installed.
 */
package coldfusion.monitor.jetty.xml;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JettyXmlHandler {
    /**
     * Set by the first successful getInstance call; later calls return this handler and ignore
     * their argument.
     */
    private static JettyXmlHandler instance;

    /**
     * Matches only the SYSTEM-only form naming configure_9_3.dtd, with any whitespace between
     * tokens; a DOCTYPE that already has a PUBLIC id does not match, so running the repair twice
     * leaves the file unchanged.
     */
    private static final Pattern SYSTEM_ONLY_DOCTYPE = Pattern.compile(
            "<!DOCTYPE\\s+Configure\\s+SYSTEM\\s+\"configure_9_3\\.dtd\"\\s*>");
    private static final String JETTY_PUBLIC_DOCTYPE = "<!DOCTYPE Configure PUBLIC "
            + "\"-//Jetty//Configure//EN\" \"configure_9_3.dtd\">";
    
    /**
     * Parsed configuration, built once in the constructor; setNewPortValue changes it in place and
     * serializeXml writes it back to jettyFile.
     */
    private Document doc;
    private File jettyFile;
    
    private JettyXmlHandler(File jettyHome) {
        this.jettyFile = jettyHome;
        this.loadXMLinDOM();
    }
    
    /**
     * The file passed on the first call fixes the file for the JVM's lifetime. If the constructor
     * throws, for example because the file is missing, instance stays null and the next call tries
     * again.
     */
    public static JettyXmlHandler getInstance(File jettyHome) {
        if(instance == null) {
            instance = new JettyXmlHandler(jettyHome);
        }
        return instance;
    }
    
    public void saveConfigurations() {
        serializeXml();
    }
    
    /**
     * The DOM is changed before the file is rewritten, so when no port node exists the exception
     * is thrown and the file is not touched.
     */
    public void updatePort(final String portval) {
        setNewPortValue(portval);
        serializeXml();
    }
    
    private void loadXMLinDOM() throws JettyXMLException {        
        try {
            DocumentBuilderFactory factory = XmlUtils.createSecureDocumentBuilderFactory(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A null or missing file ends in a JettyXMLException that wraps a
            // FileNotFoundException.
            if(jettyFile!=null && jettyFile.exists()) {
                // Repair a SYSTEM-only DOCTYPE before parsing.
                repairDoctype();
                // Parsing comes after the repair, so the DOM's doctype carries the public id that
                // _serializeXml writes back out.
                doc = builder.parse(jettyFile);
            } else {
                throw new JettyXMLException(new java.io.FileNotFoundException());
            }
        } 
        catch (ParserConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (SAXException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        } 
    }
    
    /**
     * getElementsByTagName("*") lists every element in document order. For each connector element,
     * the search looks at its Set descendants at any depth for name="port" (ignoring case) and
     * returns that Set's first child, normally its text node. It returns null when no connector
     * has a port Set. Example: a New element with class "org.eclipse.jetty.server.ServerConnector"
     * that contains a Set with name "port" holding "8500" gives the text node "8500".
     */
    private Node getPortValueNode() {
        NodeList nodes = doc.getElementsByTagName("*");
        for(int i=0;i<nodes.getLength();i++) {
            Element node = (Element) nodes.item(i);
            if(node!=null && node.getNodeName().equalsIgnoreCase("New")) {
                String classtype = node.getAttribute("class");
                if(classtype!=null && classtype.toLowerCase().endsWith("connector")) {
                    NodeList childnodes = node.getElementsByTagName("Set");
                    if(childnodes!=null) {
                        int len = childnodes.getLength();
                        for(int j=0;j<len;j++) {
                            Element childnode = (Element) childnodes.item(j);
                            if(childnode!=null && childnode.getAttribute("name").equalsIgnoreCase("port")) {
                                // An empty Set element has no first child, so this returns null,
                                // which callers treat the same as a missing port.
                                return childnode.getFirstChild();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the lowercased class of the first connector element, or null when there is none;
     * getProtocol uses only this value.
     */
    private String getConnectorClassString() {
        NodeList nodes = doc.getElementsByTagName("*");
        for(int i=0;i<nodes.getLength();i++) {
            Element node = (Element) nodes.item(i);
            if(node!=null && node.getNodeName().equalsIgnoreCase("New")) {
                String classtype = node.getAttribute("class");
                if(classtype!=null && classtype.toLowerCase().endsWith("connector")) {
                    return classtype.toLowerCase();
                }
            }
        }
        return null;
    }
    
    public String getPortValue() {
        Node portvalnode = getPortValueNode();
        if(portvalnode!=null) {
            return portvalnode.getTextContent();
        }
        else {
            throw new JettyXMLException(new NullPointerException());
        }
    }
    
    /**
     * Example: a class ending "sslselectchannelconnector" contains "ssl" and gives "https"; a
     * plain ServerConnector, or no connector at all, gives "http".
     */
    public String getProtocol() {
        String protocol = "http";
        String connectorclasstype = getConnectorClassString();
        if(connectorclasstype!=null && connectorclasstype.contains("ssl")) {
            protocol = "https";
        }
        return protocol;
    }
    
    
    private void setNewPortValue(final String newportval) {
        Node portvalnode = getPortValueNode();
        if(portvalnode!=null) {
            // This only changes the in-memory DOM; the file is rewritten later by serializeXml.
            portvalnode.setTextContent(newportval);
        }
        else {
            throw new JettyXMLException(new NullPointerException());
        }
    }
    
    /**
     * When a security manager is installed, doPrivileged lets the file read and write run with
     * this code's own permissions rather than the caller's.
     */
    private void repairDoctype() {
        if (System.getSecurityManager() == null) {
            _repairDoctype();
        } else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    _repairDoctype();
                    return null;
                }
            });
        }
    }

    private void _repairDoctype() {
        try {
            Path path = jettyFile.toPath();
            // ISO-8859-1 maps each byte to exactly one char and back, so the rewrite keeps every
            // byte outside the DOCTYPE whatever the file's real encoding is.
            String content = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
            String repaired = JettyXmlHandler.withJettyPublicId(content);
            // Null means there is no SYSTEM-only DOCTYPE and the file is left as it is. An I/O or
            // security failure is only logged, and loading goes on to parse the file without the
            // repair.
            if (repaired != null) {
                Files.write(path, repaired.getBytes(StandardCharsets.ISO_8859_1));
                CFLogs.SERVER_LOG.info("Restored DOCTYPE public id in " + jettyFile.getAbsolutePath());
            }
        } catch (IOException | SecurityException e) {
            CFLogs.SERVER_LOG.warn("Could not restore DOCTYPE public id in "
                    + jettyFile.getAbsolutePath(), e);
        }
    }

    /*
     * If the content declares `<!DOCTYPE Configure SYSTEM "configure_9_3.dtd">` (SYSTEM-only),
     * rewrite it with the public identifier `-//Jetty//Configure//EN`. Otherwise return
     * null to indicate no modification is required.
     */
    static String withJettyPublicId(String content) {
        // Only the first match is replaced. quoteReplacement makes the replacement string go in
        // literally, without group-reference handling.
        Matcher m = SYSTEM_ONLY_DOCTYPE.matcher(content);
        return m.find()
                ? m.replaceFirst(Matcher.quoteReplacement(JETTY_PUBLIC_DOCTYPE))
                : null;
    }

    /**
     * Same privileged wrapper as repairDoctype, because this writes jettyFile.
     */
    private void serializeXml() {
        if (System.getSecurityManager() == null) {
            _serializeXml();
        } else {
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    _serializeXml();
                    return null;
                }
            });
        }
    }

    private void _serializeXml() throws JettyXMLException {
        try {
            TransformerFactory tranFactory = XmlUtils.getSecureTransformerFactory();
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource(doc);
            // The file must still exist: a file deleted since loading is reported as missing and
            // not created again.
            if(jettyFile==null || !jettyFile.exists()) {
                throw new JettyXMLException(new java.io.FileNotFoundException()); 
            }
            // An identity transform drops the DOCTYPE unless doctype-system is set. The public id,
            // which the load's repair put in, is written too, so the file keeps the repaired
            // DOCTYPE. This requires the parsed document to have a DOCTYPE.
            aTransformer.setOutputProperty("doctype-system", doc.getDoctype().getSystemId());
            // The public id is set only when present, so a document without one is written with a
            // SYSTEM-only DOCTYPE.
            if (doc.getDoctype().getPublicId() != null) {
                aTransformer.setOutputProperty("doctype-public", doc.getDoctype().getPublicId());
            }
            // Opening the stream truncates the existing file before the transform writes to it;
            // try-with-resources closes the stream even when the transform throws.
            try (FileOutputStream out = new FileOutputStream(jettyFile)){
                aTransformer.transform(src, new StreamResult(out));
            }
        } 
        catch (TransformerConfigurationException e) {
            throw new JettyXMLException(e);
        } catch (TransformerException e) {
            throw new JettyXMLException(e);
        } catch (IOException e) {
            throw new JettyXMLException(e);
        } 
    }
    
    /**
     * An inner (non-static) class, so each instance keeps a reference to the handler that created
     * it; it wraps parser, transformer and I/O causes.
     */
    public class JettyXMLException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public JettyXMLException() {
            
        }  
        
        public JettyXMLException(Throwable t) {
            super(t);
        }
    }
}
