package coldfusion.pdf.service;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Log of the PDF service. Until init is called (enableLogging) the lines go to the container's
 * console through java.util.logging; after init they go to the given file only.
 */
public final class PdfLogger {
	private static final Logger logger = Logger.getLogger("coldfusion.pdf.service");
	private static FileHandler handler;
	private static File logDir;

	private PdfLogger() {
	}

	public static synchronized void init(String path) throws IOException {
		if (path == null) {
			throw new IOException("No log file");
		}
		close();
		handler = new FileHandler(path, true);
		handler.setFormatter(new SimpleFormatter());
		logger.addHandler(handler);
		logger.setUseParentHandlers(false);
		logDir = new File(path).getAbsoluteFile().getParentFile();
	}

	public static void log(Level level, String message) {
		logger.log(level, message);
	}

	public static synchronized void close() {
		if (handler != null) {
			logger.removeHandler(handler);
			handler.close();
			handler = null;
			logger.setUseParentHandlers(true);
		}
	}

	/**
	 * Replaces control characters (line breaks included) by their \\uXXXX escapes, so a value
	 * taken from a request stays on one log line.
	 */
	public static String sanitize(String text) {
		if (text == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static void logForPort(String message, int port) {
		log(Level.INFO, "[PDFg service at port " + port + "] " + message);
	}

	public static void logQueueTimeout(String request) {
		log(Level.WARNING, ErrorMessages.queueTimeout + ". Request : " + sanitize(request));
	}

	public static void logRequest(String request) {
		log(Level.WARNING, "Request : " + sanitize(request));
	}

	/**
	 * Path of the named crash log in the log folder, or null when logging to a file is off or no
	 * such file exists.
	 */
	public static synchronized String getCrashLogPath(String crashLogFile) {
		if (logDir == null || crashLogFile == null || !crashLogFile.equals(new File(crashLogFile).getName())) {
			return null;
		}
		File crashLog = new File(logDir, crashLogFile);
		return crashLog.isFile() ? crashLog.getPath() : null;
	}
}
