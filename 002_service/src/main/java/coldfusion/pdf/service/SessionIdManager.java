/*
 * Issues and checks per-server session ids. A random long is stored as a decimal string under the
 * server id in a map. That map is written as JSON to Resources/bin/sessionId.json under the
 * servlet root, and it is reread from the file before each update. generateSessionId returns the
 * id encrypted with RSA using the key from setPublicKey, so setPublicKey must come first.
 * validateSession only accepts a token that AES-decrypts with the stored id as the key.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;
import coldfusion.pdf.service.crypt.PdfCrypto;
import coldfusion.pdf.service.remote.PDFGServlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Generate sessionid for given conversion key and verifies conversion key while authentication.
 * Retains session information while servicing recycle
 *
 */
public class SessionIdManager {
	/**
	 * Stays null until setPublicKey succeeds.
	 */
	private static PublicKey publicKey;
	private static final Object sessionLock = new Object();
	/**
	 * Replaced as a whole on each file read. validateSession reads whichever map is current
	 * without taking the lock.
	 */
	private static ConcurrentHashMap<String, String> sessionMap = new ConcurrentHashMap<>();

	public static void setPublicKey(String pubKey) throws PDFgCryptoException {
		byte[] encodedPublicKey;
		// Malformed Base64 throws IllegalArgumentException, which the catch below does not cover.
		encodedPublicKey = Base64.getDecoder().decode(pubKey.getBytes(StandardCharsets.UTF_8));
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
		KeyFactory publicKeyFactory;
		try {
			// The key must be an RSA public key in X.509 SubjectPublicKeyInfo encoding. Otherwise
			// the exception is logged and wrapped.
			publicKeyFactory = KeyFactory.getInstance("RSA");
			publicKey = publicKeyFactory.generatePublic(publicKeySpec);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			PdfLogger.log(Level.SEVERE, "Error while initializing public key " + Arrays.toString(e.getStackTrace()));
			throw new PDFgCryptoException("Error while initializing public key", e);
		}
    }

	/**
	 * Writes the long as 8 bytes, most significant first. For example, 1 gives seven zero bytes
	 * followed by 0x01.
	 */
	private static byte[] toBytes(Long num) {
		// using a byte buffer to easily convert long to a byte[]
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);

		buffer.putLong(num);

		// return the long as a byte[]
		return buffer.array();
	}
	
	/**
	 * If the file is missing, the current map is kept. A read failure is only logged and also
	 * leaves the current map as it was.
	 */
	public static void loadSessions() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			File sessionFile = new File(getSessionFilePath());
			synchronized (sessionLock) {
				if (sessionFile.exists()) {
					// Jackson fills the raw ConcurrentHashMap with the JSON values, which are
					// strings because ids are written as strings.
					sessionMap = mapper.readValue(sessionFile, ConcurrentHashMap.class);
				}
			}
		} catch (IOException e) {
			PdfLogger.log(Level.WARNING,"Unable to read the session data. Reason : " + Arrays.toString(e.getStackTrace()));
		}
	}

    public static byte[] generateSessionId(String serverId) throws PDFgCryptoException  {
		ObjectMapper mapper = new ObjectMapper();
		File sessionFile = new File(getSessionFilePath());
		try {
			synchronized (sessionLock) {
				if (sessionFile.exists()) {
					// The map is reread first so the file written below holds its current entries
					// plus the new one.
					sessionMap = mapper.readValue(sessionFile, ConcurrentHashMap.class);
				}
				long sessionId = PdfCrypto.nextRandomLong();
				// A repeated serverId replaces its earlier id. Both the map and the file then hold
				// only the newest one.
				sessionMap.put(serverId, String.valueOf(sessionId));
				mapper.writerWithDefaultPrettyPrinter().writeValue(sessionFile, sessionMap);
			}
			// The decimal string is parsed back to a long and sent to RSA as 8 big-endian bytes.
			return PdfCrypto.encryptRsa(toBytes(Long.valueOf(sessionMap.get(serverId))), publicKey);
		} catch (Exception e) {
			// Any failure, whether file, JSON or crypto, is reported as encryptionFailure.
			PdfLogger.log(Level.SEVERE, "Error while generating session id " + Arrays.toString(e.getStackTrace()));
			throw new PDFgCryptoException(ErrorMessages.encryptionFailure, e);
		}
    }
	
	private static String getSessionFilePath() {
		// Both root forms give the same path. For example, "/srv/pdfg/" and "/srv/pdfg" both
		// become "/srv/pdfg/Resources/bin/sessionId.json".
		if(PDFGServlet.getRootPath().endsWith(File.separator)) {
			return PDFGServlet.getRootPath()
					+ "Resources"
					+ File.separator
					+ "bin"
					+ File.separator
					+ "sessionId.json";
		} else {
			return PDFGServlet.getRootPath()
					+ File.separator
					+ "Resources"
					+ File.separator
					+ "bin"
					+ File.separator
					+ "sessionId.json";
		}
	}


	/**
	 * The decrypted value is not compared with anything. Success only means decryptAes did not
	 * throw. An unknown serverId throws a PDFgCryptoException with no message.
	 */
	public static void validateSession(String serverId, String authToken) throws PDFgCryptoException {
		String sessionId = sessionMap.get(serverId);
		if (sessionId != null) {
			try {
				PdfCrypto.decryptAes(authToken, sessionId);
			} catch (Exception e) {
				PdfLogger.log(Level.SEVERE, "Authentication Failure " + Arrays.toString(e.getStackTrace()));
				throw new PDFgCryptoException(ErrorMessages.decryptionFailure, e);
			}
		} else {
			throw new PDFgCryptoException();
		}
	}

    /**
     * Does nothing when the file is missing, and in that case the in-memory entry stays. The map
     * is reread under the lock, so the entry is dropped from the file's contents and then
     * rewritten.
     */
    public static void removeSession(String serverId) {
		ObjectMapper mapper = new ObjectMapper();
		File sessionFile = new File(getSessionFilePath());
		try {
			if (sessionFile.exists()) {
				synchronized (sessionLock) {
					sessionMap = mapper.readValue(sessionFile, ConcurrentHashMap.class);
					sessionMap.remove(serverId);
					mapper.writerWithDefaultPrettyPrinter().writeValue(sessionFile, sessionMap);
				}
			}
		} catch (IOException e) {
			PdfLogger.log(Level.SEVERE, "Unable to remove session id from file" + Arrays.toString(e.getStackTrace()));
		}
	}
}
