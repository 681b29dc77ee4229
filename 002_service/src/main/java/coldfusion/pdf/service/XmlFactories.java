/*
 * Builds XML factories with JAXP secure processing on. The DocumentBuilderFactory also refuses any
 * DOCTYPE and turns off external entities, external DTD loading, XInclude and entity expansion.
 * The TransformerFactory allows no protocol for external DTDs or stylesheets.
 */
package coldfusion.pdf.service;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * XML factories that read no DOCTYPE, external entity or external stylesheet.
 */
public final class XmlFactories {
	private XmlFactories() {
	}

	public static DocumentBuilderFactory documentBuilderFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any DOCTYPE becomes a parse error, which also rules out entity declarations.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A parser lacking one of these features fails here instead of returning a weaker
			// factory.
			throw new IllegalStateException("XML parser cannot be secured", e);
		}
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf;
	}

	/**
	 * A feature the implementation does not support throws TransformerConfigurationException to
	 * the caller.
	 */
	public static TransformerFactory transformerFactory() throws TransformerConfigurationException {
		TransformerFactory tf = TransformerFactory.newInstance();
		tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// The empty list permits no protocol, so xsl:import, xsl:include, document() and external
		// DTDs cannot fetch anything.
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return tf;
	}
}
