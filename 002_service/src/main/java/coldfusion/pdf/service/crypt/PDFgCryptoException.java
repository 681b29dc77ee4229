package coldfusion.pdf.service.crypt;

import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;

/**
 * A failure to build, encrypt or check a session id; reported to the caller as a 500.
 */
public class PDFgCryptoException extends PDFConversionException {
	private static final long serialVersionUID = 1L;

	public PDFgCryptoException() {
		super(500, ErrorMessages.authFailure);
	}

	public PDFgCryptoException(String description, Throwable cause) {
		super(500, description, cause == null ? null : cause.getStackTrace());
		initCause(cause);
	}
}
