package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;
import coldfusion.pdf.service.remote.PDFGServlet;
import coldfusion.pdf.service.remote.PdfgConversionService;
import coldfusion.pdf.service.remote.ServletPdfConverter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Holds the converter of each engine and the engine each calling server registered with.
 */
public class ConversionManager {
	private final Map<String, PdfgServer> converters = new LinkedHashMap<String, PdfgServer>();
	private final Map<String, PdfgServer> servers = new ConcurrentHashMap<String, PdfgServer>();

	/**
	 * Creates and starts the converter of each engine; an invalid setting fails the servlet's init.
	 */
	public ConversionManager(PDFGServlet servlet) throws PDFConversionException {
		try {
			converters.put("WEBKIT", new ServletPdfConverter(servlet));
			converters.put("PDFREACTOR", new PdfgConversionService(servlet));
		} catch (RuntimeException e) {
			// for example a setting that is not a number; a converter already started is stopped again
			shutdown();
			throw new PDFConversionException(500, ErrorMessages.serviceManagerInitFailure + " " + e, e.getStackTrace());
		} catch (PDFConversionException e) {
			shutdown();
			throw e;
		}
	}

	public void registerServer(String serverId, String engine) throws PDFgCryptoException {
		PdfgServer converter = engine == null ? null : converters.get(engine.toUpperCase(Locale.ROOT));
		if (converter == null) {
			throw new PDFgCryptoException("Unsupported engine " + PdfLogger.sanitize(engine), null);
		}
		servers.put(serverId, converter);
	}

	public PdfgServer getServer(String serverId) {
		return servers.get(serverId);
	}

	public void authenticateServer(String serverId, String authCode) throws PDFConversionException {
		PdfgServer server = servers.get(serverId);
		if (server == null) {
			throw new PDFgCryptoException();
		}
		server.authenticate(serverId, authCode);
	}

	/**
	 * Drops the server and its session id.
	 */
	public void unregisterServer(String serverId) {
		PdfgServer server = servers.remove(serverId);
		if (server == null) {
			server = converters.values().iterator().next();
		}
		server.removeSession(serverId);
	}

	/**
	 * Stops the watchdog of every service of each engine and tells the service to terminate, then
	 * stops each converter's worker and drops the engine's pool and waiting queue.
	 */
	public void shutdown() {
		for (Map.Entry<String, PdfgServer> entry : converters.entrySet()) {
			try {
				for (PdfgService service : ServicePool.getPool(entry.getKey()).getServices()) {
					// the watchdog first, or it would restart a converter that exits non-zero
					if (service.getMonitor() != null) {
						service.getMonitor().stop();
					}
					service.shutdown();
				}
			} catch (PDFConversionException e) {
				PdfLogger.log(Level.INFO, e.getDescription());
			}
		}
		for (Map.Entry<String, PdfgServer> entry : converters.entrySet()) {
			entry.getValue().shutdown();
			ServicePoolRegistry.getInstance().removePool(entry.getKey());
			QueueRegistry.getInstance().removeQueue(entry.getKey().toLowerCase(Locale.ROOT));
		}
	}
}
