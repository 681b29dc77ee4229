package coldfusion.pdf.service;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One ServicePool per conversion type (WEBKIT, PDFREACTOR); the type is matched ignoring case.
 */
public final class ServicePoolRegistry {
	private static final ServicePoolRegistry instance = new ServicePoolRegistry();

	private final Map<String, ServicePool> pools = new HashMap<String, ServicePool>();

	private ServicePoolRegistry() {
	}

	public static ServicePoolRegistry getInstance() {
		return instance;
	}

	public synchronized ServicePool getPool(String conversionType) throws PDFConversionException {
		ServicePool pool = conversionType == null ? null : pools.get(conversionType.toUpperCase(Locale.ROOT));
		if (pool == null) {
			throw new PDFConversionException(500, "No PDFg service pool for conversion type " + conversionType);
		}
		return pool;
	}

	/**
	 * The first call for a type builds its pool, which starts the pool's first services.
	 */
	public synchronized ServicePool getOrCreatePool(String conversionType, PdfgServer server) {
		String key = conversionType.toUpperCase(Locale.ROOT);
		ServicePool pool = pools.get(key);
		if (pool == null) {
			try {
				pool = new ServicePool(server);
			} catch (PDFConversionException e) {
				throw new IllegalStateException(e.getDescription(), e);
			}
			pools.put(key, pool);
		}
		return pool;
	}

	public synchronized void removePool(String conversionType) {
		pools.remove(conversionType.toUpperCase(Locale.ROOT));
	}
}
