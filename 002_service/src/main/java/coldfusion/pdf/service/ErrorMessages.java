/*
 * Holds the fixed message texts that the PDF service puts into its exceptions and logs.
 * ServicePool uses processCreateFailure, and SessionIdManager uses encryptionFailure and
 * decryptionFailure. The fields are public and static but not final, so any code can reassign one,
 * and every later read then sees the new text.
 */
package coldfusion.pdf.service;

public class ErrorMessages {
	public static String emptyConversionData = "Empty conversion data received";
	public static String queueFull = "Service manager cannot accept any new request as waiting queue is full";
	public static String sessionIdFailure = "Failed to generate sessionId";
	public static String registerFailure = "Failed to register the server";
	public static String unsupportedAction = "Make sure you have specified supported action";
	/**
	 * Ends with "Reason:" and no trailing space, so any text joined onto it directly follows the
	 * colon.
	 */
	public static String serviceManagerInitFailure = "Failed to initialize Service manager. Reason:";
	public static String authFailure = "Server authentication failed. Re-register the server";
	public static String portNotFound = "Failed to find the available port within given port range";
	public static String converterPathUnresolved = "Unable to resolve the converter file path";
	public static String connectionFailure = "Not able to connect to CFPDFgService";
	public static String pdfServiceInitFailure = "Error occurred while doing PDF Service init";
	public static String conversionError = "Error occurred while doing PDF conversion";
	public static String loggingInitFailure = "Initializing the Logging service";
	/**
	 * Reads as a message for a request that finds no free service, while queueFull and
	 * queueTimeout cover the waiting queue being full or a job waiting too long in it.
	 */
	public static String noFreeService = "No PDFGService is free to handle this conversion request";
	public static String queueTimeout = "PDF conversion failed as the conversion job is timed out in waiting queue";
	public static String processCreateFailure = "Failed to create CFPDFG service process";
	public static String conversionTimeoutExceeded = "Time for conversion exceeded the timeout value";
	
	/**
	 * Messages for key loading, encryption, decryption, encoding and Base64 decoding failures.
	 * SessionIdManager wraps its generate and validate errors with encryptionFailure and
	 * decryptionFailure.
	 */
	public static String keyLoadFailure = "Error while loading the keys";
	public static String encryptionFailure = "Error occurred during encryption";
	public static String decryptionFailure = "Error occurred during decryption";
	public static String invalidDecryptionKey = "Key provided for decryption is invalid";
	public static String unsupportedEncoding = "The encoding specified is not supported";
	public static String unsupportedAlgorithm = "Algorithm used for encryption is not wrong / not available";
	public static String fileNotFound = "File present in different location / File not found";
	public static String classNotFound =  "Class not found exception";
	public static String base64DecodeFailure = "Error occurred while decoding base64 string";
}
