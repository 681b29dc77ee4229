package pdfservice;

import coldfusion.pdf.service.ConversionUtils;
import coldfusion.pdf.service.ErrorMessages;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.PdfLogger;
import coldfusion.pdf.service.PdfgConfig;
import coldfusion.pdf.service.PdfgServer;
import coldfusion.pdf.service.PdfgService;
import coldfusion.pdf.service.QueueRegistry;
import coldfusion.pdf.service.ServicePool;
import coldfusion.pdf.service.ServicePoolRegistry;
import coldfusion.pdf.service.SessionIdManager;
import coldfusion.pdf.service.WaitingQueue;
import coldfusion.pdf.service.WaitingQueueWorker;
import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.logging.Level;

/**
 * The PdfgServer of engine PDFREACTOR, the counterpart of AbstractPdfConverter: its services
 * render in-process, so there is no converter process to launch.
 */
public abstract class AbstractPdfReactor implements PdfgServer {
	protected PdfgConfig	config	= PdfgConfig.getInstance();
	protected ServicePool	servicePool;
	private WaitingQueueWorker	worker;
	private Thread	workerThread;

	/**
	 * Path of the log file used when logging is enabled, or null when there is none.
	 */
	public abstract String getLogFile();

	/**
	 * Validates the settings, starts the log, brings every service of the PDFREACTOR pool to READY
	 * and starts the worker of the PDFREACTOR waiting queue.
	 */
	public void start() throws PDFConversionException {
		// Checked before the log, pool or worker thread is touched.
		validateSettings();
		if (config.isLoggingEnabled()) {
			try {
				PdfLogger.init(getLogFile());
				PdfLogger.log(Level.INFO, "Initializing the Logging service is successful");
			} catch (IOException ex) {
				PdfLogger.log(Level.SEVERE, ErrorMessages.loggingInitFailure + " failed: " + ex.getMessage());
			}
		}
		servicePool = ServicePoolRegistry.getInstance().getOrCreatePool("PDFREACTOR", this);
		String initXml = ConversionUtils.buildInitXml(config);
		// As ServicePool.prepareService: state 2 after the init message, then READY; a service
		// that does not get there is dropped from the pool.
		for (PdfgService service : servicePool.getServices()) {
			try {
				service.sendInitXml(initXml);
				if (service.getState() != 2) {
					servicePool.removeService(service);
				} else {
					service.setState(PdfgService.READY_STATE);
				}
			} catch (PDFConversionException e) {
				servicePool.removeService(service);
				PdfLogger.log(Level.SEVERE, e.getDescription());
				PdfLogger.log(Level.SEVERE, e.getStackTraceString());
				throw new PDFConversionException(500, ErrorMessages.processCreateFailure, e.getStackTrace());
			}
		}
		WaitingQueue waitQ = QueueRegistry.getInstance().getQueue("PDFREACTOR");
		waitQ.setEngine(this);
		worker = WaitingQueueWorker.create(waitQ);
		workerThread = new Thread(worker);
		workerThread.setName("PdfReactorThread");
		workerThread.start();
	}

	private void validateSettings() throws PDFConversionException {
		if (config.getPoolSize() < 0)
			throw new PDFConversionException(500,
					"Invalid minimum service setting. minService setting should not be less than 0");
		if (config.getMaxPoolSize() <= 0)
			throw new PDFConversionException(500,
					"Invalid maximum service setting. maxService setting should not be equal or less than 0");
		if (config.getPoolSize() > config.getMaxPoolSize())
			throw new PDFConversionException(500,
					"Invalid minimum and maximum service setting. maxService setting should not be less than minService");
		if (config.getIdleTimeout() < 0)
			throw new PDFConversionException(500,
					"Invalid idle service timeout.idleServiceTimeout should not be less than 0");
		if (config.getConversionTimeout() <= 0L)
			throw new PDFConversionException(500, "WaitingQTimeout should not be less than or equals to 0");
		if (config.getWaitingQueueSize() < 0)
			throw new PDFConversionException(500,
					"Invalid waitingQ size setting. waitingqSize setting should not be less than 0");
	}

	@Override
	public PdfgConfig getConfig() {
		return config;
	}

	/**
	 * Shuts the engine down: stops the watchdogs, the log and the worker, and drops the queue and
	 * pool of PDFREACTOR.
	 */
	@Override
	public void shutdown() {
		if (servicePool != null) {
			for (PdfgService service : servicePool.getServices()) {
				if (service.getMonitor() != null) {
					service.getMonitor().stop();
					servicePool.getIdleServices().remove(service);
				}
			}
		}
		PdfLogger.close();
		if (worker != null) {
			worker.setStopped(true);
			// the worker may be waiting for a task or a free service
			workerThread.interrupt();
		}
		// QueueRegistry keys are lowercase
		QueueRegistry.getInstance().removeQueue("pdfreactor");
		ServicePoolRegistry.getInstance().removePool("PDFREACTOR");
	}

	@Override
	public byte[] encrypt(String serverId, String publicKey) throws PDFgCryptoException {
		SessionIdManager.setPublicKey(publicKey);
		return SessionIdManager.generateSessionId(serverId);
	}

	@Override
	public void removeSession(String serverId) {
		SessionIdManager.removeSession(serverId);
	}

	@Override
	public boolean authenticate(String serverId, String authToken) throws PDFConversionException {
		SessionIdManager.validateSession(serverId, authToken);
		PdfLogger.log(Level.INFO, "Authentication successful");
		return true;
	}
}
