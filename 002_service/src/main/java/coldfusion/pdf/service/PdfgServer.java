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
	public abstract boolean convert(String method, HttpServletResponse response, PdfgService service, long timeout)
			throws PDFConversionException;

	/**
	 * Returns the encrypted session ID as raw bytes; failures surface as PDFgCryptoException.
	 */
	public abstract byte[] encrypt(String sessionId, String sessionKey) throws PDFgCryptoException;

	public abstract void setRegistrationKey(String registrationKey);

	public abstract boolean authenticate(String sessionId, String sessionKey) throws PDFConversionException;

	/**
	 * ServicePool reads this config when it is built and again when it prepares each new service.
	 */
	public abstract PdfgConfig getConfig();

	public abstract void initialize();
}
