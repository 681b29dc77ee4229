package coldfusion.pdf.service.crypt;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding).
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** Throws IllegalArgumentException for text that is not Base64. */
	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
