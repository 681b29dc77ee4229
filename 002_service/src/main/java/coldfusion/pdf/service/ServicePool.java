/*
 * Holds the running conversion services for one server factory. The services list holds every
 * service, and the idle queue holds only the ones free to take work. The constructor starts
 * poolSize services. More are added on demand up to maxPoolSize, and the watchdog removes or
 * replaces them. Callers lock the pool object itself while reading or changing the idle queue.
 */
package coldfusion.pdf.service;

import pdfservice.AbstractPdfReactor;
import coldfusion.pdf.service.pdfservice.PdfreactorService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public class ServicePool {
	private List<PdfgService> services;
	private PdfgServer serverFactory;
	private PdfgConfig config;
	private Queue<PdfgService> idleServices;

	ServicePool(PdfgServer serverFactory) throws PDFConversionException {
		this.serverFactory = serverFactory;
		this.config = serverFactory.getConfig();
		createInitialServices(serverFactory);
	}

	public static ServicePool getPool(String conversionType) throws PDFConversionException {
		return ServicePoolRegistry.getInstance().getPool(conversionType);
	}

	/**
	 * Only builds the object. It does not start it or add it to either collection. Any type other
	 * than PDFREACTOR or WEBKIT, in any letter case, gives null.
	 */
	PdfgService createService(String conversionType) {
		if (conversionType.equalsIgnoreCase("PDFREACTOR")) {
			return new PdfreactorService(config);
		} else if (conversionType.equalsIgnoreCase("WEBKIT")) {
			// The cast requires the factory to be an AbstractPdfConverter. Any other factory
			// throws ClassCastException here.
			return new WebKitService(((AbstractPdfConverter) serverFactory).getInstallDir(), config);
		}
		return null;
	}

	/**
	 * Services that fail to start are dropped, so the pool can hold fewer than poolSize while the
	 * log still reports poolSize. Only a NO_PORT_AVAILABLE failure aborts creation, and it shuts
	 * the services started before it down. A factory of neither type yields an empty pool.
	 */
	private void createInitialServices(PdfgServer serverFactory) throws PDFConversionException {
		List<PdfgService> initialServices = new ArrayList<PdfgService>();
		for (int i = 0; i < config.getPoolSize(); i++) {
			PdfgService service = null;
			if (serverFactory instanceof AbstractPdfConverter) {
				service = createService("WEBKIT");
			} else if (serverFactory instanceof AbstractPdfReactor) {
				service = createService("PDFREACTOR");
			}
			if (service != null) {
				initialServices.add(service);
			}
		}
		if (initialServices.size() != 0) {
			Iterator<PdfgService> itr = initialServices.iterator();
			while (itr.hasNext()) {
				PdfgService service = itr.next();
				try {
					service.start();
				} catch (PDFConversionException e) {
					PdfLogger.log(Level.SEVERE, e.getDescription());
					PdfLogger.log(Level.SEVERE, e.getStackTraceString());
					itr.remove();
					// Only an exact match on this description text aborts creation. Every other
					// start failure just drops that service.
					if (e.getDescription().equals("NO_PORT_AVAILABLE")) {
						for (PdfgService started : initialServices)
							started.shutdown();
						throw new PDFConversionException(e.getErrorCode(), e.getDescription(), e.getStackTrace());
					}
				}
			}
		}
		PdfLogger.log(Level.INFO, "Created and Launched " + config.getPoolSize() + " services.");
		// Both collections start with the same service objects. This means every surviving service
		// begins both counted and idle.
		services = new CopyOnWriteArrayList(initialServices);
		idleServices = new ConcurrentLinkedQueue(initialServices);
	}

	public List<PdfgService> getServices() {
		return services;
	}

	public Queue<PdfgService> getIdleServices() {
		return idleServices;
	}

	boolean hasIdleService() {
		if (idleServices.size() != 0)
			return true;
		return false;
	}

	/**
	 * True while the total count, idle or busy, is below maxPoolSize. For example, with the
	 * default maximum of 2, a third service is refused.
	 */
	boolean canCreateService() {
		if (services.size() >= config.getMaxPoolSize())
			return false;
		return true;
	}

	/**
	 * Strictly greater than poolSize. With the default of 1, only a second service is excess.
	 */
	boolean hasExcessServices() {
		if (services.size() > config.getPoolSize())
			return true;
		return false;
	}

	/**
	 * Starts the service and sends it init XML built from the factory config. It then expects
	 * state 2. In that case it sets READY and returns true. Any other state removes the service
	 * from the list and returns false. Start or init failures are logged, and the exception is
	 * rethrown as processCreateFailure with code 500.
	 */
	synchronized boolean prepareService(PdfgService service) throws PDFConversionException {
		try {
			service.start();
			service.sendInitXml(ConversionUtils.buildInitXml(serverFactory.getConfig()));
			if (service.getState() != 2) {
				services.remove(service);
				return false;
			} else {
				service.setState(PdfgService.READY_STATE);
				return true;
			}
		} catch (PDFConversionException e) {
			services.remove(service);
			PdfLogger.log(Level.SEVERE, e.getDescription());
			PdfLogger.log(Level.SEVERE, e.getStackTraceString());
			throw new PDFConversionException(500,ErrorMessages.processCreateFailure,e.getStackTrace());
		}
	}

	/**
	 * Synchronized on the pool, which is the same lock the queue worker holds while it polls idle
	 * services.
	 */
	public synchronized void removeService(PdfgService service) {
		services.remove(service);
		idleServices.remove(service);
	}
}
