/*
 * Keeps one shared, mutable set of service settings that the pool, the queue registry and the
 * session code read through getInstance. The private constructor fills in the numeric defaults.
 * The string settings stay null and logging stays off until a setter or enableLogging changes
 * them. Most getters and setters simply store and return the raw value. The one exception is the
 * conversion timeout, which is given in seconds and kept in milliseconds.
 */
package coldfusion.pdf.service;

/**
 * Singleton class to have all the configuration settings such as pool size,
 * idletimeout and paths
 *
 */
public final class PdfgConfig {
	
	/**
	 * Number of services ServicePool starts with. It is also the count above which
	 * ServicePool.hasExcessServices lets idle services be recycled. Default 1.
	 */
	private int poolSize;
	/**
	 * Upper bound checked by ServicePool.canCreateService before a new service is added on demand.
	 * Default 2.
	 */
	private int maxPoolSize;
	private int idleTimeout;
	/**
	 * The watchdog recycles a WEBKIT service only once its count is strictly greater than this
	 * value, so the default of 1000 fires at 1001.
	 */
	private int maxConversionsPerService;
	private int startScanPort;
	private int endScanPort;
	/**
	 * Read by QueueRegistry only when it creates a queue, so a later change affects only queues
	 * created after it. Default 10.
	 */
	private int waitingQueueSize;
	/**
	 * Held in milliseconds. The default of 300 seconds is stored as 300000.
	 */
	private int conversionTimeout;
	private String userFontPath;
	private String fontResourcePath;
	private String fontDirectory;	
	/**
	 * Starts false. Only enableLogging changes it, and nothing here turns it back off.
	 */
	private boolean loggingEnabled;
	/**
	 * These strings are stored exactly as given and are not parsed or checked here. Each stays
	 * null until its setter is called.
	 */
	private String maxMemoryUsage;
	private String javaScriptDebugMode;
	private String allowedSchemes;	
	private String allowedHosts;
	private String deniedHosts;
	private String allowedFilePaths;
	
	private static PdfgConfig instance;
	
	/**
	 * Sets the numeric defaults through the setters. Because of that, the timeout is passed as 300
	 * seconds, and setConversionTimeout converts it.
	 */
	private PdfgConfig() {
		setPoolSize(1);
		setMaxPoolSize(2);
		setIdleTimeout(600000);
		setMaxConversionsPerService(1000);
		setStartScanPort(1600);
		setEndScanPort(1650);
		setWaitingQueueSize(10);
		setConversionTimeout(300);
	}
	
	/**
	 * Creates the instance on the first call. Every later call returns that same object, so a
	 * setter call changes the settings seen by every reader.
	 */
	public static PdfgConfig getInstance() {
		if (instance == null) {
			instance = new PdfgConfig();
		}
		return instance;
	}
		
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	 
	public void setMaxMemoryUsage(String maxMemoryUsage) {
		this.maxMemoryUsage = maxMemoryUsage;
	}
	
	public int getPoolSize() {
		return this.poolSize;
	}
	
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public int getMaxPoolSize() {
		return this.maxPoolSize;
	}
	
	public void setIdleTimeout(int timeout) {
		this.idleTimeout = timeout;
	}
	
	public int getIdleTimeout() {
		return this.idleTimeout;
	}
	
	public void setMaxConversionsPerService(int maxConversionsPerService) {
		this.maxConversionsPerService = maxConversionsPerService;
	}
	
	public int getMaxConversionsPerService() {
		return this.maxConversionsPerService;
	}
	
	public void setFontResourcePath(String fontResourcePath) {
		this.fontResourcePath = fontResourcePath;
	}
	
	public String getFontResourcePath() {
		return this.fontResourcePath;
	}
	
	public void setUserFontPath(String userFontPath) {
		this.userFontPath = userFontPath;
	}
	
	public String getUserFontPath() {
		return this.userFontPath;
	}
	
	public void setFontDirectory(String fontDirectory) {
		this.fontDirectory = fontDirectory;
	}
	
	public String getFontDirectory() {
	    return this.fontDirectory;
	  }
	
	public void setStartScanPort(int startScanPort) {
		this.startScanPort = startScanPort;
	}
	
	public int getStartScanPort() {
		return this.startScanPort;
	}
	
	public void enableLogging() {
		this.loggingEnabled = true;
	}
	
	public boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}
	
	public void setEndScanPort(int endScanPort) {
	    this.endScanPort = endScanPort;
	}
	  
	public int getEndScanPort() {
	    return this.endScanPort;
	 }
	
	public void setWaitingQueueSize(int waitingQueueSize) {
        this.waitingQueueSize = waitingQueueSize;
    }
    
    public int getWaitingQueueSize() {
        return this.waitingQueueSize;
    }
    
    public void setConversionTimeout(int timeout) {
    	// Converts seconds to milliseconds in int arithmetic, so 300 becomes 300000. Inputs above
    	// 2147483 seconds overflow the int.
    	this.conversionTimeout = timeout * 1000;
    }
    
    /**
     * Widens the int millisecond value to long for callers that pass it on as a conversion
     * timeout.
     */
    public long getConversionTimeout() {
    	return this.conversionTimeout;
    }
	
	public String getMaxMemoryUsage() {
		return this.maxMemoryUsage;
	}
	
	public String getJavaScriptDebugMode() {
		return this.javaScriptDebugMode;
	}
	
	public void setJavaScriptDebugMode(String javaScriptDebugMode) {
		this.javaScriptDebugMode = javaScriptDebugMode;
	}
	
	public String getAllowedSchemes() {
		return this.allowedSchemes;
	}
	
	public void setAllowedSchemes(String allowedSchemes) {
		this.allowedSchemes = allowedSchemes;
	}
	
	public String getAllowedHosts() {
		return this.allowedHosts;
	}
	
	public void setAllowedHosts(String allowedHosts) {
		this.allowedHosts = allowedHosts;
	}
	
	public String getDeniedHosts() {
		return this.deniedHosts;
	}
	
	public void setDeniedHosts(String deniedHosts) {
		this.deniedHosts = deniedHosts;
	}
	
	public String getAllowedFilePaths() {
		return this.allowedFilePaths;
	}
	
	public void setAllowedFilePaths(String allowedFilePaths) {
		this.allowedFilePaths = allowedFilePaths;
	}
}
