/*
 * Configures XML parsers, builders, StAX, transformer, Saxon and XPath factories so that DOCTYPE
 * declarations, external entities and external DTDs are refused or limited, and provides DOM
 * helpers for adding elements, setting text, checking for element children and serializing
 * documents. The getDocument overloads turn a path into a file through VFSFileFactory and parse it
 * with a factory from createSecureDocumentBuilderFactory. Stylesheets take their own route:
 * non-DOM sources are rewrapped as SAXSource objects whose reader is a JDK SAX parser behind
 * StylesheetEntityGuard, which either lets external entities through or substitutes empty content
 * and fails the parse. Entity limits come from system properties that are read once, when the
 * class is initialized. External identifiers reach logs and messages only through safeEcho.
 */
package coldfusion.util;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.xml.XmlNodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.s9api.Processor;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class XmlUtils {

    /**
     * Xerces and SAX feature URIs shared by every factory built here; they are public so that they
     * can be passed straight to setFeature.
     */
    public static final String FEATURE_DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";
    public static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";
    public static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";
    public static final String FEATURE_LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * JDK-specific property names; parsers that are not the JDK's own implementation may reject
     * them, which is why every place that sets them catches the rejection.
     */
    private static final String ENTITY_EXPANSION_LIMIT_PROPERTY = "http://www.oracle.com/xml/jaxp/properties/entityExpansionLimit";
    private static final String TOTAL_ENTITY_SIZE_LIMIT_PROPERTY = "http://www.oracle.com/xml/jaxp/properties/totalEntitySizeLimit";
    private static final int DEFAULT_ENTITY_EXPANSION_LIMIT = 1000;
    private static final int DEFAULT_TOTAL_ENTITY_SIZE_LIMIT = 50000;

    /**
     * Integer.getInteger returns the default when the system property is absent or is not a valid
     * integer, so a bad setting quietly falls back to 1000 expansions and 50000 for the total
     * size.
     */
    private static final int entityExpansionLimit = Integer.getInteger("coldfusion.xml.entityExpansionLimit", DEFAULT_ENTITY_EXPANSION_LIMIT);
    private static final int totalEntitySizeLimit = Integer.getInteger("coldfusion.xml.totalEntitySizeLimit", DEFAULT_TOTAL_ENTITY_SIZE_LIMIT);

    public static final String STYLESHEET_ENTITY_EXPANSION_LIMIT_PROP = "coldfusion.xml.stylesheetEntityExpansionLimit";
    public static final String STYLESHEET_TOTAL_ENTITY_SIZE_LIMIT_PROP = "coldfusion.xml.stylesheetTotalEntitySizeLimit";

    /**
     * The empty document comes from the default factory, which is namespace-aware and has DOCTYPE
     * declarations disallowed.
     */
    public static Document createNewDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = createSecureDocumentBuilderFactory();
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        return docBuilder.newDocument();
    }
    
    /**
     * Resolves the path through VFSFileFactory and parses with no resolver and no validation.
     */
    public static Document getDocument(String file) throws IOException, SAXException, ParserConfigurationException {
        return getDocument(VFSFileFactory.getFileObject(file));
    }

    public static Document getDocument(String file, EntityResolver resolver , boolean validate) throws IOException, SAXException, ParserConfigurationException{
        return getDocument(VFSFileFactory.getFileObject(file), resolver, validate);
    }

    public static Document getDocument(File file) throws IOException, SAXException, ParserConfigurationException {
        return getDocument(file, null, false);
    }

    /**
     * The factory flags have to be fixed before newDocumentBuilder is called, because the builder
     * takes its configuration from the factory at the moment it is created.
     */
    public static Document getDocument(File file, EntityResolver resolver , boolean validate) throws IOException, SAXException, ParserConfigurationException{
        // When validating with a resolver, allow the DOCTYPE declaration through disallow-doctype-decl.
        // External general/parameter entities and external DTD loading remain disabled.
        boolean allowDoctype = validate && resolver != null;
        DocumentBuilderFactory factory = createSecureDocumentBuilderFactory(!allowDoctype);
        factory.setValidating(validate);
        DocumentBuilder docBuilder = factory.newDocumentBuilder();

        if(resolver!=null){
            docBuilder.setEntityResolver(resolver);
        }
        // Without this handler, validity errors would not stop the parse; SAXErrorHandler rethrows
        // them, so the first error ends the parse with its SAXParseException.
        if(validate){
            docBuilder.setErrorHandler(new SAXErrorHandler());
        }

        return docBuilder.parse(file);
    }

	/**
	 * Looks up the owner document, because the new element has to be created by the same document
	 * that holds parent.
	 */
	public static Element addNode(Element parent, String tagName) {
        Document document = parent.getOwnerDocument();
        if (document == null)
            throw new IllegalArgumentException("parent does not belong to any document");
        return addNode(document, parent, tagName);
    }

    /**
     * ownerDoc has to be the document that owns parent; under DOM rules, appending an element
     * created by another document fails with WRONG_DOCUMENT_ERR.
     */
    public static Element addNode(Document ownerDoc, Element parent, String tagName) {
        Element element = ownerDoc.createElement(tagName);
        parent.appendChild(element);
        return element;
    }

	/**
	 * Same check as addNode, then hands off to the four-argument overload, whose parameter order
	 * is document, tagName, text, parent.
	 */
	public static Element addTextNode(Element parent, String tagName, String text) {
        Document document = parent.getOwnerDocument();
        if (document == null)
            throw new IllegalArgumentException("parent does not belong to any document");
        return addTextNode(document, tagName, text, parent);
    }

    /**
     * Builds <tagName>text</tagName> and appends it as the last child of parent, returning the new
     * element rather than its text node.
     */
    public static Element addTextNode(Document document, String tagName, String text, Element parent) {
        Element element = document.createElement(tagName);
        element.appendChild(document.createTextNode(text));
        parent.appendChild(element);
        return element;
    }

    /**
     * Replaces only the first child, of whatever type, and leaves the rest in place: for
     * <a>x<b/></a>, setText(a, "y") gives <a>y<b/></a>, and for <a><b/>x</a> it gives <a>yx</a>.
     */
    public static void setText(Element node, String text) {
        Node newNode = node.getOwnerDocument().createTextNode(text);

        if (node.hasChildNodes()) {
            Node oldNode = node.getFirstChild();
            node.replaceChild(newNode, oldNode);
        } else
            node.appendChild(newNode);
    }


    /**
     * The finally block closes the stream whether or not serialization throws; fos stays null when
     * getOutputStream itself fails, so there is nothing to close in that case.
     */
    public static void saveDocument(Document document, File file) throws IOException {        
        OutputStream fos = null;
        try {
            fos = VFSFileFactory.getOutputStream(file);
            saveDocument(document, fos);
        }
        finally{
            if(fos!=null){
                fos.close();
            }
        }
    }

    private static void saveDocument(Document document, OutputStream os) throws IOException {
        OutputFormat format = createDefaultFormat();
        saveDocument(document, format, os);
    }

    public static void saveDocument(Document document, OutputFormat format, OutputStream os) throws IOException {
        XMLSerializer serializer = new XMLSerializer(os, format);
        serializer.serialize(document);
    }

     /**
      * Default output format: no XML declaration, empty attributes kept, lines up to 1000
      * characters, and children indented by 4 spaces.
      */
     public static OutputFormat createDefaultFormat() {
        OutputFormat format = new OutputFormat();
        format.setOmitXMLDeclaration(true);
        format.setPreserveEmptyAttributes(true);
        format.setLineWidth(1000);
        format.setIndenting(true);
        format.setIndent(4);
        return format;
    }

    /**
     * Only a Document or an Element is written out; any other node type, or null, gives an empty
     * string because nothing reaches the writer.
     */
    public static String serialize(Node node, OutputFormat format, boolean namespace) throws IOException
    {
        StringWriter sw = new StringWriter();
        XMLSerializer serializer = new XMLSerializer(sw, format);
        serializer.setNamespaces(namespace);
        if(node instanceof Document)
            serializer.serialize((Document)node);

        else if(node instanceof Element)
            serializer.serialize((Element)node);
        return sw.toString();
    }

     /**
      * Rethrows errors and fatal errors so validation stops at the first problem; warnings are
      * dropped.
      */
     private static class SAXErrorHandler implements ErrorHandler{
        public void error(SAXParseException exception) throws SAXException{
            throw exception;
        }
        public void fatalError(SAXParseException exception) throws SAXException{
            throw exception;
        }
        public void warning(SAXParseException exception) throws SAXException{}
    }
     
	/**
	 * Looks only at the first node of the list, so the list has to hold at least one node when it
	 * is not null; the result is true when that node has at least one element child, and text or
	 * comment children alone give false.
	 */
	public static boolean hasChild(XmlNodeList xmlNode) {
		if(xmlNode == null)
			return false;
		NodeList children = xmlNode.getNodesList().get(0).getChildNodes();

		return ((children.getLength() > 0) && hasChild(children));
	}

	/**
	 * True when any child of the first node that is named childName has an element child of its
	 * own: for <r><item>t</item><item><x/></item></r> and "item", the first item has only text but
	 * the second holds <x/>, so the result is true.
	 */
	public static boolean hasChild(XmlNodeList xmlNode, String childName) {
		if(xmlNode == null)
			return false;
		NodeList children = xmlNode.getNodesList().get(0).getChildNodes();

		for(int i = 0; i<children.getLength(); i++)
			if(children.item(i).getNodeName().equals(childName)) {
				NodeList childrens = children.item(i).getChildNodes();
				if((childrens.getLength() > 0) && hasChild(childrens))
					return true;
			}
		return false;
	}

	/**
	 * Scans a child list for any node of type ELEMENT_NODE; an empty list gives false.
	 */
	private static boolean hasChild(NodeList children) {
		for(int i = 0; i<children.getLength(); i++)
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		return false;
	}

	/**
	 * position is 1-based and the list is 0-based, so position 1 removes the node at index 0.
	 */
	public static void deleteAt(XmlNodeList xmlNode, int position){
		xmlNode.remove(position-1);
	}
    
  /**
   * Takes the first descendant with the tag, in document order, and trims the value of that
   * descendant's first child, so there must be a matching descendant whose first child is a text
   * node: <p><name> abc </name></p> with "name" gives "abc".
   */
  public static String getTagValue(String sTag, Element eElement)
  {
      NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
      Node nValue = nlList.item(0);
      return nValue.getNodeValue().trim();                
  }


    /**
     * Creates a DocumentBuilderFactory with XXE/XEE protection enabled and DOCTYPE declarations disallowed.
     */
    public static DocumentBuilderFactory createSecureDocumentBuilderFactory() throws ParserConfigurationException {
        // The no-argument form always disallows DOCTYPE declarations.
        return createSecureDocumentBuilderFactory(true);
    }

    /**
     * Creates a DocumentBuilderFactory with XXE/XEE protection enabled.
     */
    public static DocumentBuilderFactory createSecureDocumentBuilderFactory(boolean disallowDoctype)
            throws ParserConfigurationException {
        // newInstance returns whatever implementation the platform is configured to use; any
        // setFeature it does not support throws ParserConfigurationException, and that is passed
        // on to the caller rather than ignored.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        
        // Disable DOCTYPE declarations (prevents XXE attacks)
        if (disallowDoctype) {
            factory.setFeature(FEATURE_DISALLOW_DOCTYPE_DECL, true);
        }
        // Disable external entity resolution
        factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
        factory.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
        
        // Disable external DTD loading
        factory.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);

        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Guard against entity expansion attacks: cap the number of entity expansions
        // and the total size of expanded entities.
        applyEntityLimits(factory);

        factory.setXIncludeAware(false);
        // With expansion turned off, entity reference nodes stay in the tree rather than being
        // replaced by their content; namespace awareness is on, and comments are kept as nodes.
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(false);
        
        return factory;
    }

    /**
     * Each limit is set on its own, so a factory that rejects one attribute with
     * IllegalArgumentException still gets the other; a factory that rejects both is returned
     * without these limits.
     */
    private static void applyEntityLimits(DocumentBuilderFactory factory) {
        try {
            factory.setAttribute(ENTITY_EXPANSION_LIMIT_PROPERTY, entityExpansionLimit);
        } catch (IllegalArgumentException ignore) {
        }
        try {
            factory.setAttribute(TOTAL_ENTITY_SIZE_LIMIT_PROPERTY, totalEntitySizeLimit);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * The same two limits for a Xerces DOMParser, which reports an unknown property with a SAX
     * exception rather than IllegalArgumentException.
     */
    private static void applyEntityLimits(DOMParser parser) {
        try {
            parser.setProperty(ENTITY_EXPANSION_LIMIT_PROPERTY, entityExpansionLimit);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ignore) {
        }
        try {
            parser.setProperty(TOTAL_ENTITY_SIZE_LIMIT_PROPERTY, totalEntitySizeLimit);
        } catch (SAXNotRecognizedException | SAXNotSupportedException ignore) {
        }
    }

    public static SAXParserFactory getSecureSAXFactory() throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
        return getSecureSAXFactory(true);
    }


    /**
     * Creates the Xerces SAXParserFactoryImpl directly rather than through the JAXP lookup, so the
     * Apache feature URIs are sure to be recognized; a feature it refuses throws one of the
     * declared exceptions.
     */
    public static SAXParserFactory getSecureSAXFactory(boolean disallowDoctype) throws SAXNotRecognizedException, SAXNotSupportedException, ParserConfigurationException {
        SAXParserFactory saxFactory = new SAXParserFactoryImpl();
        if (disallowDoctype) {
            saxFactory.setFeature(FEATURE_DISALLOW_DOCTYPE_DECL, true);
        }
        saxFactory.setFeature(XmlUtils.FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
        saxFactory.setFeature(XmlUtils.FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
        saxFactory.setFeature(XmlUtils.FEATURE_LOAD_EXTERNAL_DTD, false);
        saxFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return saxFactory;
    }

    /**
     * Immutable settings for stylesheet parsing; any limit of zero or below is replaced by the
     * stylesheet default, so new StylesheetParseOptions(false, 0, 100) keeps 100 for total size
     * and gets STYLESHEET_ENTITY_EXPANSION_LIMIT, which is 64000 unless its property is set.
     */
    public static final class StylesheetParseOptions {
        private final boolean allowExternalEntities;
        private final int entityExpansionLimit;
        private final int totalEntitySizeLimit;

        public StylesheetParseOptions(boolean allowExternalEntities, int entityExpansionLimit, int totalEntitySizeLimit) {
            this.allowExternalEntities = allowExternalEntities;
            this.entityExpansionLimit = entityExpansionLimit <= 0 ? STYLESHEET_ENTITY_EXPANSION_LIMIT : entityExpansionLimit;
            this.totalEntitySizeLimit = totalEntitySizeLimit <= 0 ? STYLESHEET_TOTAL_ENTITY_SIZE_LIMIT : totalEntitySizeLimit;
        }

        public boolean allowExternalEntities() {
            return allowExternalEntities;
        }

        public int entityExpansionLimit() {
            return entityExpansionLimit;
        }

        public int totalEntitySizeLimit() {
            return totalEntitySizeLimit;
        }

        /**
         * Passing 0 for both limits selects the two stylesheet defaults.
         */
        public static StylesheetParseOptions of(boolean allowExternalEntities) {
            return new StylesheetParseOptions(allowExternalEntities, 0, 0);
        }

        /**
         * Boolean.getBoolean is true only when the system property equals "true", ignoring case,
         * so external entities stay off when the property is absent or holds anything else.
         */
        public static StylesheetParseOptions serverDefaults() {
            return of(Boolean.getBoolean(ALLOW_EXTERNAL_ENTITIES_PROP));
        }
    }

    /**
     * Higher than the limits used for ordinary documents, 64000 against 1000 and 5000000 against
     * 50000; each can be overridden with the system property named just above.
     */
    private static final int STYLESHEET_ENTITY_EXPANSION_LIMIT =
            Integer.getInteger(STYLESHEET_ENTITY_EXPANSION_LIMIT_PROP, 64000);

    private static final int STYLESHEET_TOTAL_ENTITY_SIZE_LIMIT =
            Integer.getInteger(STYLESHEET_TOTAL_ENTITY_SIZE_LIMIT_PROP, 5000000);

    private static final String ALLOW_EXTERNAL_ENTITIES_PROP =
            "coldfusion.xml.allowExternalEntities";

    /**
     * Requires a scheme of at least two characters before the colon, so "file:/x.xsl" matches
     * while a drive path such as "C:/x.xsl" does not and is treated as a file path instead.
     */
    private static final Pattern URL_SCHEME_PATTERN =
            Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:.*");

    /**
     * Matches a drive letter followed by a slash or backslash, as in "C:\a.xsl", or a path that
     * starts with two backslashes, as in "\\host\share\a.xsl".
     */
    private static final Pattern WINDOWS_PATH_PATTERN =
            Pattern.compile("^([A-Za-z]:[\\\\/]|\\\\\\\\).*");

    /**
     * Class name of the JDK's internal SAX parser factory, used when newDefaultInstance is not
     * available.
     */
    private static final String JDK_SAX_PARSER_FACTORY =
            "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl";

    private static final String WSTX_MAX_ENTITY_COUNT = "com.ctc.wstx.maxEntityCount";

    private static final String WSTX_MAX_ENTITY_DEPTH = "com.ctc.wstx.maxEntityDepth";

    /**
     * Returns 0 for null or for any value the conversion rejects, and StylesheetParseOptions maps
     * 0 to the default limit; a rejected value is logged after passing through safeEcho.
     */
    public static int parseStylesheetEntityExpansionLimit(Object value) {
        if (value == null) {
            return 0;
        }
        try {
            return Cast._int(value);
        } catch (Exception e) {
            CFLogs.APPLICATION_LOG.warn(RB.getString(XmlUtils.class,
                    "XmlUtils.StylesheetInvalidEntityExpansionLimit",
                    safeEcho(String.valueOf(value))));
            return 0;
        }
    }

    /**
     * A DOMSource has already been parsed, so it and null pass through unchanged; any other source
     * is converted to an InputSource and reparsed through the guarded reader, and a source that
     * cannot be converted ends with a TransformerException.
     */
    public static Source toSecureStylesheetSource(Source source, StylesheetParseOptions options) throws TransformerException {
        if (source == null || source instanceof DOMSource) {
            return source;
        }
        InputSource input = SAXSource.sourceToInputSource(source);
        if (input == null) {
            throw new TransformerException(RB.getString(XmlUtils.class,
                    "XmlUtils.StylesheetSourceUnsupported", source.getClass().getName()));
        }
        return new SAXSource(newSecureStylesheetReader(options), input);
    }

    /**
     * Asks the delegate first; when there is no delegate, or it returns null, href is resolved
     * against base and opened as a StreamSource. Either way the result goes through
     * toSecureStylesheetSource, so a DOMSource from the delegate is returned unchanged.
     */
    public static URIResolver secureStylesheetResolver(URIResolver delegate, StylesheetParseOptions options) {
        return (href, base) -> {
            Source resolved = delegate == null ? null : delegate.resolve(href, base);
            if (resolved == null) {
                resolved = new StreamSource(resolveAgainstBase(href, base));
            }
            return toSecureStylesheetSource(resolved, options);
        };
    }

    /**
     * The reflective call to newDefaultInstance returns the JDK's built-in implementation whatever
     * factory is configured; if that method is missing, the internal class is loaded by name with
     * a null class loader. The JDK implementation is the one that accepts the JDK-specific
     * properties set in newSecureStylesheetReader.
     */
    static SAXParserFactory newJdkSAXParserFactory() {
        try {
            return (SAXParserFactory) SAXParserFactory.class.getMethod("newDefaultInstance").invoke(null);
        } catch (ReflectiveOperationException e) {
            return SAXParserFactory.newInstance(JDK_SAX_PARSER_FACTORY, null);
        }
    }

    /**
     * DTD loading and external parameter entities are switched on so that DOCTYPE content is still
     * processed, while external general entities and the external DTD access property both follow
     * allowExternalEntities. The reader is returned wrapped in StylesheetEntityGuard, and any
     * configuration or property failure comes back as a TransformerException.
     */
    static XMLReader newSecureStylesheetReader(StylesheetParseOptions options) throws TransformerException {
        try {
            boolean allow = options.allowExternalEntities();
            SAXParserFactory factory = newJdkSAXParserFactory();
            factory.setNamespaceAware(true);
            factory.setXIncludeAware(false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature(FEATURE_LOAD_EXTERNAL_DTD, true);
            factory.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, true);
            factory.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, allow);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, allow ? "all" : "");
            reader.setProperty(ENTITY_EXPANSION_LIMIT_PROPERTY, options.entityExpansionLimit());
            reader.setProperty(TOTAL_ENTITY_SIZE_LIMIT_PROPERTY, options.totalEntitySizeLimit());
            return new StylesheetEntityGuard(reader, allow);
        } catch (ParserConfigurationException | SAXException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * A drive or UNC href is turned straight into a file URI, and base is ignored. A null or blank
     * base falls back to the current directory, a base with a scheme is read as a URL, and any
     * other base is read as a file path. Backslashes in href become slashes, so base
     * "file:/a/b/main.xsl" with href "inc\x.xsl" resolves to "file:/a/b/inc/x.xsl"; a null href
     * resolves to the base itself.
     */
    static String resolveAgainstBase(String href, String base) throws TransformerException {
        try {
            if (href != null && WINDOWS_PATH_PATTERN.matcher(href).matches()) {
                return Paths.get(href).toUri().toString();
            }
            URL baseUrl;
            if (base == null || base.trim().isEmpty()) {
                baseUrl = Paths.get("").toAbsolutePath().toUri().toURL();
            } else if (URL_SCHEME_PATTERN.matcher(base).matches()) {
                baseUrl = new URL(base);
            } else {
                baseUrl = Paths.get(base).toUri().toURL();
            }
            return new URL(baseUrl, href == null ? "" : href.replace('\\', '/')).toString();
        } catch (MalformedURLException | InvalidPathException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * Both values pass through safeEcho before they go into the security log message.
     */
    private static void logStylesheetEntityBlocked(String name, String systemId) {
        CFLogs.SECURITY_LOG.warn(RB.getString(XmlUtils.class,
                "XmlUtils.StylesheetExternalEntityBlockedLog", safeEcho(name), safeEcho(systemId)));
    }

    private static SAXException stylesheetEntityBlockedException(String name) {
        return new SAXException(RB.getString(XmlUtils.class,
                "XmlUtils.StylesheetExternalEntityBlocked", safeEcho(name)));
    }

    /**
     * XMLFilterImpl forwards each call to the wrapped reader and sits between that reader and the
     * caller's handlers. locator records the current system id for skippedEntity, and
     * blockedSystemId remembers the last entity replaced with empty content, so that later parse
     * errors can be reported as a block.
     */
    private static final class StylesheetEntityGuard extends XMLFilterImpl {
        private final boolean allowExternalEntities;
        private Locator locator;
        private String blockedSystemId;

        StylesheetEntityGuard(XMLReader parent, boolean allowExternalEntities) {
            super(parent);
            this.allowExternalEntities = allowExternalEntities;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
            super.setDocumentLocator(locator);
        }

        /**
         * A bundled entity is always preferred. When there is none and external entities are off,
         * the attempt is logged and parsing continues with an empty body that keeps the original
         * system id. When external entities are on, null is returned and the parser resolves the
         * id itself. The caller's own EntityResolver is never consulted here.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            InputSource bundled = resolveBundledEntity(publicId, systemId);
            if (bundled == null && !allowExternalEntities) {
                logStylesheetEntityBlocked(systemIdBaseName(systemId), systemId);
                blockedSystemId = systemId;
                InputSource empty = new InputSource(new StringReader(""));
                empty.setSystemId(systemId);
                return empty;
            }
            return bundled;
        }

        /**
         * A skipped entity is passed on only when external entities are allowed; otherwise it is
         * logged with the document's system id, if a locator was supplied, and the parse fails.
         */
        @Override
        public void skippedEntity(String name) throws SAXException {
            if (allowExternalEntities) {
                super.skippedEntity(name);
            } else {
                logStylesheetEntityBlocked(name, locator == null ? null : locator.getSystemId());
                throw stylesheetEntityBlockedException(name);
            }
        }

        /**
         * Once any entity has been blocked, every later error is reported as the blocked-entity
         * exception, because the empty substitute content is the likely reason for it; otherwise
         * the error is forwarded to the caller's error handler.
         */
        @Override
        public void error(SAXParseException e) throws SAXException {
            throwIfBlocked(e);
            super.error(e);
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throwIfBlocked(e);
            super.fatalError(e);
        }

        private void throwIfBlocked(SAXParseException e) throws SAXException {
            if (blockedSystemId != null) {
                throw stylesheetEntityBlockedException(systemIdBaseName(blockedSystemId));
            }
        }
    }

    /**
     * Takes the segment after the last slash, skipping a slash in the final position:
     * "file:/a/b/c.dtd" gives "c.dtd", "a/b/" gives "b/", and a string with no slash is returned
     * whole.
     */
    static String systemIdBaseName(String systemId) {
        if (systemId == null) {
            return null;
        }
        String normalized = systemId.replace('\\', '/');
        int slash = normalized.lastIndexOf('/', normalized.length() - 2);
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * An IOException from the bundled lookup fails the parse, while a LinkageError, such as a
     * SaxonHardening class that cannot be loaded, counts as no bundled entity.
     */
    private static InputSource resolveBundledEntity(String publicId, String systemId) throws SAXException {
        try {
            return SaxonHardening.resolveBundledEntity(publicId, systemId);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (LinkageError e) {
            return null;
        }
    }

    public static SAXBuilder createSecureSAXBuilder() {
        return createSecureSAXBuilder(true);
    }

    /**
     * Unlike the other builders, this one always sets the DOCTYPE feature explicitly, to true or
     * to false; entity expansion is also turned off, so entity references stay unexpanded in the
     * JDOM tree.
     */
    public static SAXBuilder createSecureSAXBuilder(boolean disallowDoctype) {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature(FEATURE_DISALLOW_DOCTYPE_DECL, disallowDoctype);
        builder.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
        builder.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
        builder.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
        builder.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        builder.setExpandEntities(false);
        return builder;
    }

    /**
     * Woodstox limits on the total number of entities and on nesting depth; they default to 100000
     * and 500 and can be overridden with the system properties named here.
     */
    private static final int DEFAULT_WSTX_MAX_ENTITY_COUNT = Integer.getInteger("coldfusion.xml.wstxMaxEntityCount", 100000);
    private static final int DEFAULT_WSTX_MAX_ENTITY_DEPTH = Integer.getInteger("coldfusion.xml.wstxMaxEntityDepth", 500);
    public static final String ALLOW_RESULT_DOCUMENT_PROP =
            "coldfusion.xml.saxon.allowResultDocument";
    public static final String ALLOW_UNPARSED_TEXT_PROP =
            "coldfusion.xml.saxon.allowUnparsedText";
    public static final String ALLOW_DOC_FUNCTION_PROP =
            "coldfusion.xml.saxon.allowDocFunction";
    public static final String ALLOW_ENV_VAR_PROP =
            "coldfusion.xml.saxon.allowEnvironmentVariable";
    public static final String ALLOW_COLLECTION_PROP =
            "coldfusion.xml.saxon.allowCollection";

    // Maximum length of input echoed into log and error messages.
    private static final int MAX_ECHO_LEN = 200;

    /**
     * External entity support and DTD support are both off; the resolver set below runs only if
     * the implementation still tries to resolve an entity, and it always throws.
     */
    public static XMLInputFactory getSecureXMLInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> {
            // Truncate and strip control characters from both identifiers before they reach logs or messages.
            String safePublicID = safeEcho(publicID);
            String safeSystemID = safeEcho(systemID);
            // Fall back to a fixed message if the resource bundle entry cannot be loaded.
            String msg;
            try {
                msg = RB.getString(XmlUtils.class,
                        "XmlUtils.StaxExternalEntityDisabled",
                        safePublicID, safeSystemID);
            } catch (MissingResourceException e) {
                msg = "External entity resolution is blocked by ColdFusion security policy [publicID=" + safePublicID + ", systemID=" + safeSystemID + "].";
            }
            // Record blocked external entity attempts in the security log.
            CFLogs.SECURITY_LOG.warn("Blocked StAX external entity resolution [publicID=" + safePublicID + ", systemID=" + safeSystemID + "]");
            // Throw rather than return null so that entity resolution fails closed.
            throw new XMLStreamException(msg);
        });
        // Woodstox-specific limits; StAX implementations that do not support them reject the property, which is ignored.
        try {
            factory.setProperty(WSTX_MAX_ENTITY_COUNT, DEFAULT_WSTX_MAX_ENTITY_COUNT);	//NOSONAR
	   } catch (IllegalArgumentException ignore) {//NOSONAR
        }
        try {
            factory.setProperty(WSTX_MAX_ENTITY_DEPTH, DEFAULT_WSTX_MAX_ENTITY_DEPTH);//NOSONAR 
		} catch (IllegalArgumentException ignore) {
        	// Property-not-supported on non-Woodstox StAX implementations is intentionally swallowed.
        }
        return factory;
    }
    /**
     * Any feature Xerces refuses, other than secure processing, is thrown to the caller. Secure
     * processing alone has a fallback, a fresh Xerces SecurityManager with its own default limits,
     * and the JDK entity limits are then tried on top of it.
     */
    public static DOMParser createSecureDomParser() throws SAXNotRecognizedException, SAXNotSupportedException {
        DOMParser parser = new DOMParser();
        parser.setFeature(FEATURE_DISALLOW_DOCTYPE_DECL, true);
        parser.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
        parser.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
        parser.setFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
        try {
            parser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (SAXNotRecognizedException e) {
            // Apache Xerces' own parser takes secure processing as its security manager.
            parser.setProperty("http://apache.org/xml/properties/security-manager", new org.apache.xerces.util.SecurityManager());
        }
        applyEntityLimits(parser);
        return parser;
    }

    /**
     * Failing to switch on secure processing throws TransformerConfigurationException to the
     * caller, while the two access attributes are optional. When the platform returns Saxon's
     * implementation, its Configuration gets the resolver and stylesheet parser settings as well.
     */
    public static TransformerFactory getSecureTransformerFactory() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newInstance();
        // Restrict XSLT external resource access (XXE via xsl:import, xsl:include, document())
        // Implementations that do not support these attributes throw IllegalArgumentException, which is ignored.
        try { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); } catch (IllegalArgumentException ignore) {}	//NOSONAR
        try { factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, ""); } catch (IllegalArgumentException ignore) {}//NOSONAR
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // For Saxon, also apply resolver and stylesheet parser hardening to its Configuration.
        if (factory instanceof TransformerFactoryImpl) {
            Configuration sxConfig =
                ((TransformerFactoryImpl) factory).getConfiguration();
            SaxonHardening.applyResolverHardening(sxConfig);
            SaxonHardening.applyStyleParserHardening(sxConfig);
        }
        return factory;
    }

    // Matches control characters, which are replaced when echoing input.
    private static final Pattern CONTROL_CHAR_PATTERN = Pattern.compile("\\p{Cntrl}");

    /**
     * The three configuration properties share one try block, so if one is rejected, the ones
     * after it in that block are not set. The parser features on ParseOptions go to whichever XML
     * parser Saxon uses, and both SaxonHardening steps run after them.
     */
    public static Processor getSecureProcessor() {
        Processor processor = new Processor(false);
        Configuration config = processor.getUnderlyingConfiguration();
        // Disable external entity parsing (Saxon-specific); properties the configuration rejects are ignored.
        try {
            config.setConfigurationProperty("http://saxon.sf.net/feature/externalGeneralEntities", false);
            config.setConfigurationProperty("http://saxon.sf.net/feature/externalParameterEntities", false);
            config.setConfigurationProperty("http://saxon.sf.net/feature/validation", false);
        } catch (IllegalArgumentException ignore) {//NOSONAR
        }
        // Apply stricter parser options
        ParseOptions parseOptions = config.getParseOptions();
        parseOptions.addParserFeature(FEATURE_DISALLOW_DOCTYPE_DECL, true);
        parseOptions.addParserFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
        parseOptions.addParserFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
        parseOptions.addParserFeature(FEATURE_LOAD_EXTERNAL_DTD, false);
        SaxonHardening.applyResolverHardening(config);
        SaxonHardening.applyStyleParserHardening(config);
        return processor;
    }

    /**
     * A factory that cannot enable secure processing throws, and the exception is passed on
     * unchanged, so callers never get a factory without that feature.
     */
    public static XPathFactory getSecureXPathFactory() throws XPathFactoryConfigurationException {
        XPathFactory factory = XPathFactory.newInstance();
        // Enable secure processing
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (XPathFactoryConfigurationException e) {
            throw e;
        }
        return factory;
    }

    /**
     * Passes straight through to SaxonHardening and returns its result unchanged.
     */
    public static URIResolver newDocFunctionDenyResolverOrNull() {
        return SaxonHardening.newDocFunctionDenyResolverOrNull();
    }

    // Makes input safe to echo into messages: truncates to MAX_ECHO_LEN and replaces control characters with '?'.
    static String safeEcho(String s) {
        // Truncation comes before replacement and counts UTF-16 units: a 250-character string
        // becomes its first 200 characters plus "...", 203 in all. Each ASCII control character is
        // replaced by a single '?', so "a\nb" becomes "a?b".
        if (s == null) return "<null>";
        final String trimmed = s.length() > MAX_ECHO_LEN
                ? s.substring(0, MAX_ECHO_LEN) + "..."
                : s;
        return CONTROL_CHAR_PATTERN.matcher(trimmed).replaceAll("?");
    }
}
