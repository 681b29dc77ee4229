package coldfusion.pdf.service;

/**
 * Singleton class to have all the configuration settings such as pool size,
 * idletimeout and paths
 *
 */
public final class PdfgConfig {
	
	private int poolSize;
	private int maxPoolSize;
	private int idleTimeout;
	private int maxConversionsPerService;
	private int serviceStartTimeout;
	private int processTimeout;
	private int waitingQueueSize;
	private int conversionTimeout;
	private String pdfgPath;
	private String rendererName;
	private String converterPath;	
	private boolean registered;
	private String serverName;
	private String registrationKey;
	private String crashLogDir;	
	private String serverUrl;
	private String authKey;
	private String registrationUrl;
	
	private static PdfgConfig instance;
	
	private PdfgConfig() {
		// poolSize is how many services start with a pool and the floor below which idle services
		// are not recycled. maxPoolSize caps the total.
		setPoolSize(1);
		setMaxPoolSize(2);
		// Compared against the watchdog's millisecond idle counter, so 600000 is ten minutes.
		setIdleTimeout(600000);
		setMaxConversionsPerService(1000);
		setServiceStartTimeout(1600);
		setProcessTimeout(1650);
		setWaitingQueueSize(10);
		// Passed in seconds; the setter stores 300000 milliseconds.
		setConversionTimeout(300);
	}
	
	public static PdfgConfig getInstance() {
		if (instance == null) {
			instance = new PdfgConfig();
		}
		return instance;
	}
		
	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}
	 
	public void setServerName(String serverName) {
		this.serverName = serverName;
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
	
	/**
	 * The value is a conversion count. A WebKit service is recycled once its count exceeds it.
	 */
	public void setMaxConversionsPerService(int timeout) {
		this.maxConversionsPerService = timeout;
	}
	
	public int getMaxConversionsPerService() {
		return this.maxConversionsPerService;
	}
	
	public void setRendererName(String rendererName) {
		this.rendererName = rendererName;
	}
	
	public String getRendererName() {
		return this.rendererName;
	}
	
	public void setPdfgPath(String pdfgPath) {
		this.pdfgPath = pdfgPath;
	}
	
	public String getPdfgPath() {
		return this.pdfgPath;
	}
	
	public void setConverterPath(String converterPath) {
		this.converterPath = converterPath;
	}
	
	public String getConverterPath() {
	    return this.converterPath;
	  }
	
	public void setServiceStartTimeout(int timeout) {
		this.serviceStartTimeout = timeout;
	}
	
	public int getServiceStartTimeout() {
		return this.serviceStartTimeout;
	}
	
	/**
	 * One-way; no method clears the flag.
	 */
	public void markRegistered() {
		this.registered = true;
	}
	
	public boolean isRegistered() {
		return this.registered;
	}
	
	public void setProcessTimeout(int timeout) {
	    this.processTimeout = timeout;
	}
	  
	public int getProcessTimeout() {
	    return this.processTimeout;
	 }
	
	public void setWaitingQueueSize(int waitingQueueSize) {
        this.waitingQueueSize = waitingQueueSize;
    }
    
    public int getWaitingQueueSize() {
        return this.waitingQueueSize;
    }
    
    /**
     * Seconds in, milliseconds stored: 300 becomes 300000. Inputs above 2147483 overflow the int.
     */
    public void setConversionTimeout(int timeout) {
    	this.conversionTimeout = timeout * 1000;
    }
    
    /**
     * Returns the int milliseconds widened to long.
     */
    public long getConversionTimeout() {
    	return this.conversionTimeout;
    }
	
	public String getServerName() {
		return this.serverName;
	}
	
	public String getRegistrationKey() {
		return this.registrationKey;
	}
	
	public void setRegistrationKey(String registrationKey) {
		this.registrationKey = registrationKey;
	}
	
	public String getCrashLogDir() {
		return this.crashLogDir;
	}
	
	public void setCrashLogDir(String crashLogDir) {
		this.crashLogDir = crashLogDir;
	}
	
	public String getServerUrl() {
		return this.serverUrl;
	}
	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	public String getAuthKey() {
		return this.authKey;
	}
	
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	public String getRegistrationUrl() {
		return this.registrationUrl;
	}
	
	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}
}
