/*
 * Defines the contract that the pool, the waiting-queue worker and the watchdog use to drive one
 * conversion service. That covers starting it, sending it init and terminate messages, running
 * conversions, and tracking its state, idle time and conversion count. applySecurityPolicy has a
 * no-op default, so implementations that do not override it apply no policy.
 */
package coldfusion.pdf.service;

import javax.servlet.http.HttpServletResponse;

/**
 * Interface for all the PDFg Services.
 * These services can be of type PDFreactor service or WebKit based PDFg service
 */
public interface PdfgService {
	
	/**
	 * ServicePool.prepareService sets this state only after init leaves the service in state 2.
	 * The watchdog recycles a service only while it is in this state, and it sets -3 when it
	 * detects a crash.
	 */
	public static final int READY_STATE = 3;

	public abstract PdfgConfig getConfig();

	public abstract void start() throws PDFConversionException;

	public abstract void shutdown();

	public int getConversionCount();

	public void resetConversionCount();

	public int getState();

	public void setState(int state);

	public void sendMessage(String message);

	public void sendInitXml(String initXml) throws PDFConversionException;

	public boolean convert(String requestXml, HttpServletResponse response, PdfgService service, long timeout)
			throws PDFConversionException;

	public void setLastUsed(int lastUsed);
	
	public int getLastUsed();
	
	public String getCrashLogFile();
	
	public ServiceWatchdog getMonitor();
	
	public Process getProcess();
	
	public int getPort();
	
	public boolean isTimedOut();
	
	default void applySecurityPolicy(CFPdfUrlSecurityManager.CallingServerInfo callingServerInfo) {}
}
