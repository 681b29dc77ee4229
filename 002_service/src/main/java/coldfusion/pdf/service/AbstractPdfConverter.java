package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * Abstract Class which implements the PDFG service. Common functionality of WebKit/PDFreactor is implemented
 */
public abstract class AbstractPdfConverter implements PdfgServer {
	protected PdfgConfig	settings	= PdfgConfig.getInstance();
	protected ServicePool	servicePool;
	protected WaitingQueueWorker worker;
	private Thread	workerThread;
	
	protected abstract String getInstallDir();

	protected abstract String getLogFilePath();

	/**
	 * Initialize the WebKit/PDFReactor server.
	 */
	public boolean initialize() throws PDFConversionException {
		// Settings are checked before the logger, pool or worker thread is touched, so an invalid
		// setting leaves none of them created.
		validateSettings();
		boolean retVal = true;
		if (settings.isLoggingEnabled()) {
			try{
				PdfLogger.init(getLogFilePath());
				PdfLogger.log(Level.INFO, "Initializing the Logging service is successful");
			}catch (IOException ex) {
				PdfLogger.log(Level.SEVERE,"Initializing the Logging service is failed "+ Arrays.toString(ex.getStackTrace()));
			}
		}
		// The pool fetched here and the waiting queue fetched below share the key "WEBKIT".
		servicePool = ServicePoolRegistry.getInstance().getOrCreatePool("WEBKIT", this);
		// One init XML is built once and sent to every service in the pool.
		String initXml = ConversionUtils.buildInitXml(settings);	
		for (PdfgService pdfService : servicePool.getServices()) {
			try {
				pdfService.sendInitXml(initXml);
				// state 2: initialized, state 3: free for conversions
				if (pdfService.getState() != 2) {
					// A single service that did not reach state 2 makes the whole call return
					// false, but the loop still initializes the remaining services.
					retVal = false;
				}else {
				 pdfService.setState(PdfgService.READY_STATE);
				}
			}catch (PDFConversionException e) {
				// Only code 408 (connection refused during init) stops the loop. Any other
				// PDFConversionException makes the call return false, like a service that did not
				// reach state 2, and the loop moves on.
				retVal = false;
				if(e.getErrorCode() == 408){
					throw new PDFConversionException(e.getErrorCode(),e.getDescription(), e.getStackTrace());
				}
			}
		}
		// The waiting-queue worker thread starts only when every service reached state 3.
		if (retVal) {
			WaitingQueue waitQ = QueueRegistry.getInstance().getQueue("WEBKIT");
			waitQ.setEngine(this);
			worker = WaitingQueueWorker.create(waitQ);
			Thread t = new Thread(worker);
			workerThread = t;
			t.start();
			t.setName("WebKitThread");
		}
		return retVal;
	}

	/**
	 * Validate the parameters uses by PDFGServer
	 * 
	 * @throws PDFConversionException
	 */
	private void validateSettings() throws PDFConversionException {
		if (settings.getPoolSize() < 0)
			throw new PDFConversionException(500,
					"Invalid minimum service setting. minService setting should not be less than 0");
		if (settings.getMaxPoolSize() <= 0)
			throw new PDFConversionException(500,
					"Invalid maximum service setting. maxService setting should not be equal or less than 0");
		if (settings.getPoolSize() > settings.getMaxPoolSize())
			throw new PDFConversionException(500,
					"Invalid minimum and maximum service setting. maxService setting should not be less than minService");
		// findFreePort reads getStartScanPort and getEndScanPort as the first and last
		// port, so the first must be strictly below the last.
		if (settings.getStartScanPort() >= settings.getEndScanPort())
			throw new PDFConversionException(500, "Invalid port range");
		if (settings.getIdleTimeout() < 0)
			throw new PDFConversionException(500,
					"Invalid idle service timeout.idleServiceTimeout should not be less than 0");
					if (settings.getMaxConversionsPerService() <= 0)
			throw new PDFConversionException(500,
					"Invalid max PDF conversion count..maxPDFConversionCount should not be less than or equals to 0");
		if (settings.getConversionTimeout() <= 0L)
			throw new PDFConversionException(500, "WaitingQTimeout should not be less than or equals to 0");
		if (settings.getWaitingQueueSize() < 0)
			throw new PDFConversionException(500,
					"Invalid waitingQ size setting. waitingqSize setting should not be less than 0");
	}

	
	/**
	 * Send the Conversion request to WebKit/PDFReactor Server.
	 * 
	 * @param conversionXml
	 * @param response
	 * @param instance
	 * @param timeout 
	 * @throws PDFConversionException
	 */
	@Override
	public	abstract	boolean	convert(String conversionXml, HttpServletResponse response, PdfgService instance, long timeout) throws PDFConversionException;

	/**
	 * Helper method to process the Conversion request to WebKit/PDFReactor Server
	 * 
	 * @param conversionXml
	 * @param response
	 * @param instance
	 * @param timeout 
	 * @return boolean
	 * @throws PDFConversionException
	 */
	protected boolean runConversion(String conversionXml, HttpServletResponse response, PdfgService instance, long timeout) throws PDFConversionException {
		// A null instance means no service was handed out. The caller gets false, not an
		// exception.
		if (instance == null) {
			return false;
		}
		try {
			instance.setLastUsed(0);
			// A false result is passed straight up, and the service is not put back on the idle
			// list.
			if (!instance.convert(conversionXml, response, instance, timeout)) {
				return false;
			}
			// The membership check and the idle-list add happen under the pool lock, so a service
			// removed from the pool in the meantime is not put back.
			synchronized (servicePool) {
				if (servicePool.getServices().contains(instance)){
					instance.setLastUsed(0);
					instance.setState(PdfgService.READY_STATE);
					servicePool.getIdleServices().add(instance);
				}
			}
			return true;
		} catch (PDFConversionException e) {
			PdfLogger.log(Level.SEVERE, "Error occurred during PDF conversion for request :" + PdfLogger.sanitize(conversionXml) + "Reason: " + e.getDescription());
			PdfLogger.log(Level.SEVERE, e.getStackTraceString());
			synchronized (servicePool) {
				// After a CONVERSION_TIMEOUT or FAILED_CONNECTING_SERVICE failure the service
				// stays off the idle list. Any other failure frees it again before the original
				// exception is rethrown.
				if((!e.getDescription().equals("CONVERSION_TIMEOUT")) && (!e.getDescription().equals("FAILED_CONNECTING_SERVICE"))){
					if(servicePool.getServices().contains(instance)){
					instance.setLastUsed(0);
					instance.setState(PdfgService.READY_STATE);
					servicePool.getIdleServices().add(instance);
					}
				}
			}
			throw e;
		}
	}
	
	/**
	 * returns the settings object which has all the properties read from settings file
	 */
	@Override
	public PdfgConfig getConfig() {
		return settings;
	}

	/**
	 * Shutdown the WebKit/PDFReactor processes.
	 */
	@Override
	public void shutdown() {
		// nothing to stop when no service was created
		if(servicePool.getServices().size() == 0)
			return;
		// Only services that own a watchdog are stopped and taken off the idle list.
		for(int i = 0; i < servicePool.getServices().size(); i++){
			PdfgService service = servicePool.getServices().get(i);
			if(service.getMonitor() != null){	
				service.getMonitor().stop();
				servicePool.getIdleServices().remove(service);
			}
		}
		PdfLogger.close();
		if(worker != null)
		worker.setStopped(true);
		if(workerThread != null)
		workerThread.interrupt();
		// the keys initialize registered them under; QueueRegistry keys are lowercase
		QueueRegistry.getInstance().removeQueue("webkit");
		ServicePoolRegistry.getInstance().removePool("WEBKIT");
	}

	/**
	 * Makes a session id for the server and returns it encrypted with the server's public key
	 * 
	 * @param serverId
	 * @param publicKey
	 * @throws PDFgCryptoException
	 */
	@Override
	public byte[]	encrypt(String serverId, String publicKey)throws PDFgCryptoException {
		SessionIdManager.setPublicKey(publicKey);
		return SessionIdManager.generateSessionId(serverId);
	}

	/**
	 * Removes the server's session
	 * 
	 * @param serverId
	 */
	@Override
	public void removeSession(String serverId) {
		SessionIdManager.removeSession(serverId);
	}

	/**
	 * Check whether sessionId in conversion request matches
	 * 
	 * @param authToken
	 */
	@Override
	public boolean authenticate(String serverId, String authToken) throws PDFConversionException {
		// This method never returns false, so any rejection has to come as a
		// PDFConversionException from validateSession.
		SessionIdManager.validateSession(serverId,authToken);
		PdfLogger.log(Level.INFO, "Authentication successful");
		return true;
	}
}
