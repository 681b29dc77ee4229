package coldfusion.pdf.service;

import java.io.File;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Utility library that has common functionalities shared by both WebKit and PDFReactor
 */
public final class ConversionUtils {
	/**
	 * This matches drive-letter paths such as C:\docs or C:/docs, which must not count as URLs
	 * with a one-letter scheme.
	 */
	private static final Pattern windowsPathPattern = Pattern.compile("^[A-Za-z]:[\\\\/].*");
	private	static	final String[] urlAttributeNames = new String[] {"SourceURL","BaseURL"};

	/**
	 * Build the effective security policy to apply to the service that will run this conversion.
	 * Parses the request Xml once and rejects DestFile. When URL protection is enabled, the
	 * SourceURL and BaseURL settings are checked against the calling server and the results are
	 * recorded on the returned policy.
	 *
	 * @throws PDFConversionException when the request is not well-formed XML or sets DestFile
	 */
	public static CFPdfUrlSecurityManager.CallingServerInfo resolveSecurityPolicy(String requestXml, PdfgConfig config,
			CFPdfUrlSecurityManager.CallingServerInfo serverInfo) throws PDFConversionException {
		Document doc;
		try {
			// The request is parsed from its characters, so no charset is involved. It is parsed
			// once, and any parse failure becomes a 400.
			doc = XmlFactories.documentBuilderFactory().newDocumentBuilder()
					.parse(new InputSource(new StringReader(requestXml)));
		} catch (Exception e) {
			throw new PDFConversionException(400, "conversion request is not well-formed XML");
		}
		// DestFile is rejected even when URL protection is off.
		rejectDestFile(doc);
		if (!CFPdfUrlSecurityManager.isProtectionEnabled()) {
			// With protection off, the incoming policy is returned unchanged.
			return serverInfo;
		}
		CFPdfUrlSecurityManager manager = CFPdfUrlSecurityManager.fromSettings(config);
		CFPdfUrlSecurityManager.CallingServerInfo policy = serverInfo;
		for (String attrName : urlAttributeNames) {
			// SourceURL is always passed to checkUrl, even when it is null or empty.
			String url = getSettingValue(doc, attrName);
			// A non-empty BaseURL is skipped unless it is UNC/protocol-relative or has a scheme
			// that is not a Windows drive letter; every other value is checked.
			if (!"BaseURL".equals(attrName) || url == null || url.isEmpty() || isUncPath(url.trim())
					|| CFPdfUrlSecurityManager.schemeOf(url.trim()) != null && !windowsPathPattern.matcher(url.trim()).matches()) {
				CFPdfUrlSecurityManager.Acceptance acceptance = manager.checkUrl(url, attrName, serverInfo);
				// With a null serverInfo the checks still run, but nothing is recorded and null is
				// returned.
				if (policy != null) {
					policy = policy.withAcceptedOrigin(url, acceptance);
				}
			}
		}
		return policy;
	}

	/** Any value beginning with two slashes or backslashes names a host (protocol-relative, UNC, mixed) — never a file path */
	private static boolean isUncPath(String s) {
		return s.startsWith("//") || s.startsWith("\\\\") || s.startsWith("/\\") || s.startsWith("\\/");
	}

	/** Rejects a parsed request that sets DestFile */
	private static void rejectDestFile(Document doc) throws PDFConversionException {
		// Every element is scanned and its name compared case-insensitively, so <setting> and
		// <SETTING> are caught too.
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			if ("Setting".equalsIgnoreCase(nodes.item(i).getNodeName())) {
				NamedNodeMap attributes = nodes.item(i).getAttributes();
				for (int j = 0; attributes != null && j < attributes.getLength(); j++) {
					// the setting name is the first attribute or the one called name
					if ((j == 0 || "name".equalsIgnoreCase(attributes.item(j).getNodeName()))
							&& "DestFile".equalsIgnoreCase(attributes.item(j).getNodeValue())) {
						PdfLogger.log(Level.WARNING, "Rejected a conversion request that sets DestFile.");
						throw new PDFConversionException(400,
								"DestFile is not accepted in a conversion request");
					}
				}
			}
		}
	}

	/** Returns the last non-empty Setting value for the given name */
	public static String getSettingValue(Document doc, String name) {
		String value = null;
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			// The tag name is compared case-insensitively, as in rejectDestFile, and the name and
			// value are the attributes called name and value, wherever they stand.
			if (!"Setting".equalsIgnoreCase(nodes.item(i).getNodeName()))
				continue;
			NamedNodeMap attributes = nodes.item(i).getAttributes();
			String attrName = null;
			String attrValue = null;
			for (int j = 0; j < attributes.getLength(); j++) {
				if ("name".equalsIgnoreCase(attributes.item(j).getNodeName()))
					attrName = ((Attr) attributes.item(j)).getValue();
				else if ("value".equalsIgnoreCase(attributes.item(j).getNodeName()))
					attrValue = ((Attr) attributes.item(j)).getValue();
			}
			if (name.equalsIgnoreCase(attrName) && attrValue != null && !attrValue.isEmpty()) {
				value = attrValue;
			}
		}
		return value;
	}

	public static String getFontDirectory() {
		if (File.separator.equals("\\")) {
			String path = System.getenv("SystemRoot");
			// If SystemRoot is unset, the concatenation produces "null\Fonts", which normally does
			// not exist, so null is returned.
			if (new File(path + "\\Fonts").exists())
				return path + "\\Fonts";
		} else {
			// java.io.File collapses the doubled slashes, so this checks /usr/share/fonts.
			File f = new File ("//usr//share//fonts");
			if(f.exists())
				return	f.getAbsolutePath();
			f = new File("/usr/local/share/fonts");
			if(f.exists())
				return	f.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Builds the XML that needs to be sent to the WebKit/PDFReactor process for shutting down.
	 */
	public static String buildTerminateXml() {
		StringBuffer xmlbuffer = new StringBuffer();
		xmlbuffer.append("<PDFConversion><PDFOperation name='Terminate'>");
		xmlbuffer.append("</PDFOperation></PDFConversion>");
		return xmlbuffer.toString();
	}

	/**
	 * Builds the init XML that needs to be sent to the WebKit/PDFReactor server process.
	 */
	public static String buildInitXml(PdfgConfig settings) {
		StringBuffer xmlbuffer = new StringBuffer();
		xmlbuffer.append("<PDFConversion><PDFOperation name='InitialisePDF'>");
		// Settings that are null are left out of the init XML.
		if (settings.getUserFontPath() != null)
			appendSetting(xmlbuffer, "CustomerFont", settings.getUserFontPath());
		if (settings.getFontResourcePath() != null)
			appendSetting(xmlbuffer, "AdobeFont", settings.getFontResourcePath());
		if (settings.getFontDirectory() != null)
			appendSetting(xmlbuffer, "SystemFont", settings.getFontDirectory());
		xmlbuffer.append("</PDFOperation></PDFConversion>");
		return xmlbuffer.toString();
	}

	private static void appendSetting(StringBuffer xmlbuffer, String name, String value) {
		xmlbuffer.append("<Setting name='" + name + "' value='");
		xmlbuffer.append(value);
		xmlbuffer.append("'/>");
	}

	public static boolean isWindows() {
		return File.separator.equals("\\");
	}

	public static int getProcessId() {
		try {
			// The RuntimeMXBean name is typically "pid@host". Any other form falls back to 0.
			return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
		} catch (Exception e) {
			return 0;
		}
	}
}
