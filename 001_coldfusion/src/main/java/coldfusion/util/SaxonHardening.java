package coldfusion.util;

import coldfusion.log.CFLogs;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.EnvironmentVariableResolver;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.OutputURIResolver;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.ResourceResolver;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xmlresolver.CatalogManager;
import org.xmlresolver.ResolverFeature;
import org.xmlresolver.XMLResolverConfiguration;

/**
 * Hardening of the Saxon configurations that XmlUtils hands out. A stylesheet may reach outside
 * itself (doc()/document(), unparsed-text(), collection(), xsl:result-document, environment
 * variables) only when the matching coldfusion.xml.saxon.* property in XmlUtils is "true"; the
 * property is read when the hardening is applied. Well-known DTDs and entity sets are served from
 * the copies bundled with the XML resolver library that Saxon depends on, never from the network.
 */
public final class SaxonHardening {

    private SaxonHardening() {
    }

    public static void applyResolverHardening(Configuration config) {
        if (!allowed(XmlUtils.ALLOW_DOC_FUNCTION_PROP)) {
            // doc() and document() ask for XML; stylesheet modules, DTDs and entities are other
            // natures and go on to the resolver that was there before.
            final ResourceResolver previous = config.getResourceResolver();
            config.setResourceResolver(request -> {
                if (ResourceRequest.XML_NATURE.equals(request.nature)) {
                    throw new XPathException(blocked("doc()", request.uri != null ? request.uri : request.relativeUri,
                            XmlUtils.ALLOW_DOC_FUNCTION_PROP), "FODC0002");
                }
                return previous == null ? null : previous.resolve(request);
            });
        }
        if (!allowed(XmlUtils.ALLOW_UNPARSED_TEXT_PROP)) {
            config.setUnparsedTextURIResolver((uri, encoding, c) -> {
                throw new XPathException(blocked("unparsed-text()", String.valueOf(uri),
                        XmlUtils.ALLOW_UNPARSED_TEXT_PROP), "FOUT1170");
            });
        }
        if (!allowed(XmlUtils.ALLOW_COLLECTION_PROP)) {
            config.setCollectionFinder((context, uri) -> {
                throw new XPathException(blocked("collection()", uri, XmlUtils.ALLOW_COLLECTION_PROP), "FODC0002");
            });
        }
        if (!allowed(XmlUtils.ALLOW_RESULT_DOCUMENT_PROP)) {
            config.setOutputURIResolver(new OutputURIResolver() {
                public OutputURIResolver newInstance() {
                    return this;
                }

                public Result resolve(String href, String base) throws TransformerException {
                    throw new TransformerException(blocked("xsl:result-document", href,
                            XmlUtils.ALLOW_RESULT_DOCUMENT_PROP));
                }

                public void close(Result result) {
                }
            });
        }
        if (!allowed(XmlUtils.ALLOW_ENV_VAR_PROP)) {
            config.setConfigurationProperty(Feature.ENVIRONMENT_VARIABLE_RESOLVER, new EnvironmentVariableResolver() {
                public Set<String> getAvailableEnvironmentVariables() {
                    return Collections.emptySet();
                }

                public String getEnvironmentVariable(String name) {
                    // The interface allows no checked exception; Saxon reports this one as an
                    // XPath error of the transform.
                    throw new UncheckedXPathException(new XPathException(blocked("environment-variable()", name,
                            XmlUtils.ALLOW_ENV_VAR_PROP), "SXXP0003"));
                }
            });
        }
    }

    public static void applyStyleParserHardening(Configuration config) {
        // Saxon makes its stylesheet parsers from a class name.
        config.setStyleParserClass(SecureStyleParser.class.getName());
    }

    public static URIResolver newDocFunctionDenyResolverOrNull() {
        if (allowed(XmlUtils.ALLOW_DOC_FUNCTION_PROP)) {
            return null;
        }
        return (href, base) -> {
            throw new TransformerException(blocked("doc()", href, XmlUtils.ALLOW_DOC_FUNCTION_PROP));
        };
    }

    /**
     * The bundled copy of a well-known DTD or entity set named by its public or system id, or null
     * when there is none. A bundled file may name its neighbours relative to itself.
     */
    public static InputSource resolveBundledEntity(String publicId, String systemId) throws IOException {
        URI local;
        if (systemId != null && systemId.startsWith(Bundle.BASE)) {
            local = URI.create(systemId);
        } else if (publicId == null && systemId == null) {
            return null;
        } else {
            local = Bundle.CATALOG.lookupPublic(systemId, publicId);
            if (local == null) {
                return null;
            }
        }
        InputSource source = new InputSource(local.toURL().openStream());
        source.setPublicId(publicId);
        source.setSystemId(local.toString());
        return source;
    }

    private static boolean allowed(String property) {
        return Boolean.getBoolean(property);
    }

    private static String blocked(String what, String target, String property) {
        String message = RB.getString(SaxonHardening.class, "SaxonHardening.Blocked", what,
                XmlUtils.safeEcho(target), property);
        CFLogs.SECURITY_LOG.warn(message);
        return message;
    }

    /**
     * The catalog of the XML resolver's data jar alone: no system catalogs, no network fetches,
     * no cache.
     */
    private static final class Bundle {
        static final String BASE;
        static final CatalogManager CATALOG;

        static {
            URL catalog = SaxonHardening.class.getClassLoader().getResource("org/xmlresolver/catalog.xml");
            XMLResolverConfiguration config = new XMLResolverConfiguration(Collections.emptyList(), Collections.emptyList());
            config.setFeature(ResolverFeature.CATALOG_FILES,
                    catalog == null ? Collections.emptyList() : Collections.singletonList(catalog.toString()));
            config.setFeature(ResolverFeature.CATALOG_ADDITIONS, Collections.emptyList());
            config.setFeature(ResolverFeature.CLASSPATH_CATALOGS, false);
            config.setFeature(ResolverFeature.ALLOW_CATALOG_PI, false);
            config.setFeature(ResolverFeature.CACHE_ENABLED, false);
            BASE = catalog == null ? "\0" : catalog.toString().substring(0, catalog.toString().lastIndexOf('/') + 1);
            CATALOG = config.getFeature(ResolverFeature.CATALOG_MANAGER);
        }
    }

    /**
     * The stylesheet parser: XmlUtils' secure SAX parser, which refuses DOCTYPE declarations,
     * external entities and external DTDs.
     */
    public static final class SecureStyleParser extends XMLFilterImpl {
        public SecureStyleParser() throws ParserConfigurationException, SAXException {
            super(XmlUtils.getSecureSAXFactory().newSAXParser().getXMLReader());
        }
    }
}
