package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface for the conversion servers (PDFreactor and WebKit). It provides
 * methods for encrypting session IDs, authenticating sessions and
 * invoking convert() method.
 *
 */
public interface PdfgServer {
	public abstract boolean convert(String requestXml, HttpServletResponse response, PdfgService service, long timeout)
			throws PDFConversionException;

	/**
	 * Returns the encrypted session ID as raw bytes; failures surface as PDFgCryptoException.
	 */
	public abstract byte[] encrypt(String serverId, String publicKey) throws PDFgCryptoException;

	public abstract void removeSession(String serverId);

	public abstract boolean authenticate(String serverId, String authToken) throws PDFConversionException;

	/**
	 * ServicePool reads this config when it is built and again when it prepares each new service.
	 */
	public abstract PdfgConfig getConfig();

	public abstract void shutdown();
}
